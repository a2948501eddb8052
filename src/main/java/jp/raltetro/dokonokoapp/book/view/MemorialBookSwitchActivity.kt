/*
 * A popup screen that switches whether a book counts as a memorial book. onCreate reads the book
 * id from the intent, creates the presenter with it, adds the content view built around that
 * presenter, and then calls viewCreated. Each later lifecycle callback is passed on to the
 * presenter, and the presenter also decides whether the back key may close the screen.
 */
package jp.raltetro.dokonokoapp.book.view

import android.os.Bundle
import jp.raltetro.dokonokoapp.book.presenter.MemorialBookSwitchPresenter
import jp.raltetro.dokonokoapp.view.PopupActivity

/**
 * 思い出図鑑かどうかの切り替えActivity
 */
class MemorialBookSwitchActivity : PopupActivity() {

    companion object {
        /**
         * Keys for the extras the starting intent can carry; onCreate reads only EXTRA_BOOK_ID.
         */
        val EXTRA_BOOK_ID = "bookId"
        val EXTRA_MEMORIAL_COMMENT = "memorialComment"
    }

    private lateinit var contentView: MemorialBookSwitchView
    private lateinit var presenter: MemorialBookSwitchPresenter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // ----- Presenter -----
        val bookId = intent.getLongExtra(EXTRA_BOOK_ID, 0)
        // If the intent has no book id, the presenter gets 0.
        presenter = MemorialBookSwitchPresenter(bookId)


        // ----- Content View -----
        contentView = MemorialBookSwitchView(this, presenter)

        addView(contentView)

        // ------

        presenter.viewCreated(this)
    }


    /**
     * Reads the word being edited from the content view, which exists only once onCreate has run.
     */
    val editingWord: String?
        get() = contentView.editingWord


    // ----- ライフサイクルに合わせてPresenterを操作 -----

    override fun onStart() {
        super.onStart()
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.viewResumed()
    }

    override fun onPause() {
        super.onPause()
        presenter.viewPaused()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }


    override fun onBackPressed() {
        // A back press does nothing unless the presenter allows it.
        if (presenter.canBack()) {
            super.onBackPressed()
        }
    }
}
