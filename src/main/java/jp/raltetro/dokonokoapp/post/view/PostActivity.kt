/*
 * Opens a post full screen by hosting a PostFragment built from the intent's post id and UUID;
 * when recreated from saved state, the fragment manager restores the existing fragment instead.
 */
package jp.raltetro.dokonokoapp.post.view

import android.os.Bundle

import jp.raltetro.dokonokoapp.view.ModalActivity

class PostActivity : ModalActivity() {
    companion object {
        val EXTRA_POST_ID = "postId"
        val EXTRA_POST_UUID = "postUuid"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // A missing post id is passed as 0.
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, PostFragment.instance(intent.getLongExtra(EXTRA_POST_ID, 0L), intent.getStringExtra(EXTRA_POST_UUID)), "")
                    .commit()
        }
    }
}
