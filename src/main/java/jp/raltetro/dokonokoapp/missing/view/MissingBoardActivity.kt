/*
 * Shows one MissingBoardFragment for the book id passed in the intent, inside a full-size
 * container built with Anko. The fragment is added only on first creation. After recreation the
 * fragment manager restores it under the same tag. Back presses go through the fragment's canBack
 * first, so the fragment can stop the activity from closing.
 */
package jp.raltetro.dokonokoapp.missing.view

import android.os.Bundle
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.ModalActivity
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.lparams
import org.jetbrains.anko.matchParent

/**
 * board activity for a missing book.
 *
 * parameter
 *   [EXTRA_BOOK_ID] : Long
 */
class MissingBoardActivity : ModalActivity() {
    companion object {
        /**
         * Intent key for a Long extra; if the extra is missing, getLongExtra returns the default
         * 0, and that 0 is passed to the fragment.
         */
        val EXTRA_BOOK_ID = "bookId"
        private val FRAGMENT_TAG = "missingBoardFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        frameLayout {
            frameLayout {
                id = R.id.missing_board_content_view
            }.lparams(width = matchParent, height = matchParent)
        }
        // After recreation the fragment manager already holds the restored fragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.missing_board_content_view,
                            MissingBoardFragment.instance(intent.getLongExtra(EXTRA_BOOK_ID, 0)), FRAGMENT_TAG)
                    .commit()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
        fragment?.let {
            // Returning here drops the back press whenever the board fragment refuses to go back.
            if (it is MissingBoardFragment && !it.canBack()) {
                return
            }
        }
        super.onBackPressed()
    }
}
