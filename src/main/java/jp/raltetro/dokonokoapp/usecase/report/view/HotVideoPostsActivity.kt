/*
 * Hosts the hot video list fragment as the screen content and passes on the book id from its
 * intent. It also sets the screen title.
 */
package jp.raltetro.dokonokoapp.usecase.report.view

import android.os.Bundle
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.ModalActivity

/**
 * 人気動画の一覧を表示するActivity
 */
class HotVideoPostsActivity : ModalActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second list.
        if (savedInstanceState == null) {
            // A missing extra reads as 0.
            val hotVideoBookId = intent.getLongExtra(EXTRA_HOT_VIDEO_BOOK_ID, 0L)
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, HotVideoPostsFragment.instance(hotVideoBookId))
                    .commit()
        }
        title = Resource.loadString(R.string.report_recommended_movies)
    }

    companion object {
        val EXTRA_HOT_VIDEO_BOOK_ID = "hotVideoBookId"
    }
}
