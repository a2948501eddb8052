/*
 * Runs a three-page compose flow: missing-info editing, then book editing, then a preview, with
 * each page added as a fragment over the content view. The presenter is rebuilt from the intent's
 * EditingBook on every creation and is given each lifecycle callback. next() stores the finished
 * page's edited data in the presenter before adding the following page. submit() hands the result
 * to presenter.onCompose. The title reads as page N of PAGE_COUNT and is updated on each add and
 * on every back stack change.
 */
package jp.raltetro.dokonokoapp.missing.view

import android.os.Bundle
import android.support.v4.app.Fragment
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.model.EditingBook
import jp.raltetro.dokonokoapp.book.view.BookEditFragment
import jp.raltetro.dokonokoapp.missing.model.EditingMissingInfo
import jp.raltetro.dokonokoapp.missing.model.MissingBoardModel
import jp.raltetro.dokonokoapp.missing.presenter.MissingBoardComposePresenter
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.ModalActivity
import org.parceler.Parcels

/**
 * activity for compose the missing board.
 *
 *  parameter
 *   [EXTRA_SOURCE_EDITING_BOOK] : EditingBook
 */
class MissingBoardComposeActivity : ModalActivity() {
    companion object {
        val EXTRA_SOURCE_EDITING_BOOK = "editingBook"
        /**
         * Denominator of the page title; it has to match the three page cases numbered in
         * addFragment.
         */
        private var PAGE_COUNT = 3
    }

    private val strings = Resource
    private lateinit var presenter: MissingBoardComposePresenter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sourceBook = Parcels.unwrap<EditingBook>(intent.getParcelableExtra(EXTRA_SOURCE_EDITING_BOOK))
        if (savedInstanceState == null) {
            // The !! throws if the source book has no id.
            val sourceMissingInfo = EditingMissingInfo.instance(sourceBook.bookId!!.toLong())
            // The first page stays off the back stack, so the back stack count is always the
            // current page number minus one.
            addFragment(MissingInfoEditFragment.instance(sourceMissingInfo), addToBackStack = false)
        }

        presenter = MissingBoardComposePresenter(sourceBook)
        presenter.viewCreated(this)
        // Example: with the preview shown, the count is 2 and the title reads page 3 of 3. Popping
        // back to book editing leaves a count of 1, which gives page 2.
        supportFragmentManager.addOnBackStackChangedListener {
            setTitle(strings.loadString(R.string.missing_compose_title_format,
                    supportFragmentManager.backStackEntryCount + 1, PAGE_COUNT))
        }
    }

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
        // When the presenter returns false, the back press is ignored and no page is popped.
        if (presenter.canBack()) {
            super.onBackPressed()
        }
    }


    /**
     * transfer to next page.
     *
     * [from] : source fragment
     */
    fun next(from: Fragment) {
        when (from) {
            is MissingInfoEditFragment -> {
                presenter.modifiedMissingInfo = from.getModifiedData()
                addFragment(BookEditFragment.instance(presenter.sourceBook, true))
            }

            is BookEditFragment -> {
                presenter.modifiedBook = from.getModifiedData()
                // If the presenter holds no missing info, the value is read from the info-edit
                // fragment that the fragment manager still holds.
                presenter.modifiedMissingInfo = presenter.modifiedMissingInfo
                        ?: supportFragmentManager.fragments
                        .filterIsInstance<MissingInfoEditFragment>().firstOrNull()?.getModifiedData()
                // Both !! throw if either edited value is still null at this point.
                addFragment(MissingBoardPreviewFragment.instance(
                        MissingBoardModel.transformFromEditings(
                                presenter.modifiedBook!!, presenter.modifiedMissingInfo!!)))
            }
        }
    }

    /**
     * compose the missing board.
     */
    fun submit() {
        presenter.onCompose()
    }

    /**
     * add a [fragment] to content view.
     *
     * [addToBackStack] : add the [fragment] to backstack.
     */
    private fun addFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        // Fragment types not listed here throw, so a new page type has to be given a number before
        // it can be added.
        setTitle(strings.loadString(R.string.missing_compose_title_format,
                when (fragment) {
                    is MissingInfoEditFragment -> 1
                    is BookEditFragment -> 2
                    is MissingBoardPreviewFragment -> 3
                    else -> throw IllegalStateException("undefined fragment")
                }, PAGE_COUNT))

        val transaction = supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, "")
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

}
