/*
 * Turns a book into a memorial book from a comment typed in the view. The comment is checked for
 * presence, blankness and length, then the book is saved and switched. The activity is held weakly
 * and must be registered through viewCreated first. A requesting flag, cleared in the shared
 * completion handler, blocks repeat runs and back navigation meanwhile.
 */
package jp.raltetro.dokonokoapp.book.presenter

import android.app.Activity
import android.content.Intent
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.domain.BookEditInteractor
import jp.raltetro.dokonokoapp.book.model.EditingBook
import jp.raltetro.dokonokoapp.book.view.MemorialBookSwitchActivity
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.toast
import java.lang.ref.WeakReference

/**
 * メモリアルブック切り替え用Presenter
 * @param bookId 編集対象となる飼い主ノートの識別子
 */
class MemorialBookSwitchPresenter(val bookId: Long) : PresenterLifecycle<MemorialBookSwitchActivity> {

    /** View */
    private var ref: WeakReference<MemorialBookSwitchActivity>? = null
    /** 通信要求中フラグ */
    private var requesting = false
    /** 飼い主ノート編集Interactor */
    private val interactor = BookEditInteractor()

    /**
     * Null before viewCreated or once the activity is collected; every view call uses ?. so it is
     * then skipped.
     */
    private val view: MemorialBookSwitchActivity? get() = ref?.get()

    override fun viewCreated(v: MemorialBookSwitchActivity) {
        ref = WeakReference(v)
    }
    override fun viewStarted(v: MemorialBookSwitchActivity) {}
    override fun viewResumed() {}
    override fun viewPaused() {}
    override fun viewStopped() {}

    fun onExecute() = execute()
    fun onCancel() { view?.setResult(Activity.RESULT_CANCELED); view?.finish() }

    private fun execute() {
        // Ignores repeat taps while the save-and-switch chain is running.
        if (requesting) {
            return
        }

        val comment = view?.editingWord ?: run {
            view?.toast(Resource.loadString(R.string.error_memorial_no_input))
            return
        }
        if (comment.isBlank()) {
            view?.toast(Resource.loadString(R.string.error_memorial_no_input))
            return
        }

        // The lambda receives the validator's failure message and shows it as a toast.
        if(!Validator.isValidLength(comment, Validator.Target.MemorialComment) { view?.toast(it)}) {
            return
        }

        /** 処理完了後の終端処理 */
        val postProc = { succeed: Boolean ->
            requesting = false
            RaltetroApp.toast(if (succeed) R.string.success_switch_memorial else R.string.error_switch_memorial)
            view?.progress(false)

            if (succeed) {
                /* 切り替え完了時には呼び出し元にメモリアルコメントを返して終了 */
                val data = Intent().putExtra(MemorialBookSwitchActivity.EXTRA_MEMORIAL_COMMENT, comment)
                // With the view gone, result and finish are skipped, but the flag reset and
                // app-level toast above still run.
                view?.apply {
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            }
        }


        view?.progress(true)
        val book = EditingBook().apply {
            this.bookId = this@MemorialBookSwitchPresenter.bookId
            type = BookType.PET
            memorialComment = comment
        }

        // The switch is requested only after editBook succeeds; a failure in either step ends in
        // postProc(false).
        requesting = true
        // book情報を更新してからメモリアルブックに切り替える
        interactor.editBook(book, EditingBook(),
                { interactor.switchToMemorialBook(this.bookId, { postProc(true) }, { postProc(false) }) },
                { postProc(false) })
    }

    /**
     * False from just before the requests until postProc clears the flag.
     */
    fun canBack(): Boolean = !this.requesting
}
