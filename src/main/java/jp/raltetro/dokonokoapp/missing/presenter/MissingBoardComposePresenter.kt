/*
 * Presenter for the missing-board compose screen. It keeps the original book, the edited book and
 * the missing info, and reports progress and results to the activity. Compose saves the book, then
 * creates the entry. A single in-flight flag blocks a second compose and back navigation until
 * either call ends.
 */
package jp.raltetro.dokonokoapp.missing.presenter

import java.lang.ref.WeakReference

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.domain.BookEditInteractor
import jp.raltetro.dokonokoapp.book.model.EditingBook
import jp.raltetro.dokonokoapp.missing.domain.MissingBoardInteractor
import jp.raltetro.dokonokoapp.missing.model.EditingMissingInfo
import jp.raltetro.dokonokoapp.missing.view.MissingBoardComposeActivity
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.view.util.progress

import org.jetbrains.anko.toast

class MissingBoardComposePresenter(val sourceBook: EditingBook)
    : PresenterLifecycle<MissingBoardComposeActivity> {

    /**
     * Must be set before onCompose runs, because it is force-unwrapped there and a null value
     * throws.
     */
    var modifiedBook: EditingBook? = null
    var modifiedMissingInfo: EditingMissingInfo? = null

    /**
     * Held weakly so the presenter does not keep the activity alive; once it is collected, view is
     * null and every view?. call is skipped.
     */
    private var ref: WeakReference<MissingBoardComposeActivity>? = null
    private val view get() = ref?.get()

    /**
     * True from the moment onCompose starts until postProc runs; it drops repeated taps and makes
     * canBack return false.
     */
    private var requesting = false

    private val bookInteractor = BookEditInteractor()
    private val missingInteractor = MissingBoardInteractor()
    private val strings = Resource

    override fun viewCreated(v: MissingBoardComposeActivity) {
        ref = WeakReference(v)
    }

    override fun viewStarted(v: MissingBoardComposeActivity) {}
    override fun viewResumed() {}
    override fun viewPaused() {}
    override fun viewStopped() {}

    // Saves the edited book first, then creates the missing board entry.
    fun onCompose() {
        if (!requesting) {
            view?.progress(true)
            requesting = true

            // Shared by every outcome: it always clears the spinner and the flag. On success it
            // empties the photo cache and closes the screen, otherwise it shows an error toast.
            val postProc = fun(succeed: Boolean) {
                view?.progress(false)
                requesting = false

                if (succeed) {
                    PhotoFileStore.cleanCacheFiles()
                    view?.finish()
                } else {
                    view?.toast(strings.loadString(R.string.error_create_missing))
                }
            }

            // createMissing runs only from the book-edit success callback, so a failed save never
            // creates an entry; failure at either step ends in postProc(false).
            bookInteractor.editBook(modifiedBook!!, sourceBook, {
                missingInteractor.createMissing(modifiedMissingInfo!!, { postProc(true) }, { postProc(false) })
            }, { postProc(false) })
        }
    }

    fun canBack() = !requesting
}
