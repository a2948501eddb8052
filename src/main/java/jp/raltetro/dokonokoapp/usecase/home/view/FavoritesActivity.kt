/*
 * A modal screen with the liked-list title whose content is one FavoritesFragment.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.os.Bundle
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.ModalActivity

/**
 * いいねリスト画面のActivity
 */
class FavoritesActivity : ModalActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Resource.loadString(R.string.liked_book)
        // Skipped when state is restored, because the fragment manager brings back the earlier
        // fragment and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, FavoritesFragment()).commit()
        }
    }
}
