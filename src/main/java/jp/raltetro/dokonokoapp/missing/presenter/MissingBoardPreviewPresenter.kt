/*
 * Presenter for the missing-board preview fragment: it binds the model to the view once it is
 * created and passes submit to the hosting compose activity.
 */
package jp.raltetro.dokonokoapp.missing.presenter

import java.lang.ref.WeakReference

import jp.raltetro.dokonokoapp.missing.model.MissingBoardModel
import jp.raltetro.dokonokoapp.missing.view.MissingBoardComposeActivity
import jp.raltetro.dokonokoapp.missing.view.MissingBoardPreviewFragment
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle

class MissingBoardPreviewPresenter(val missing: MissingBoardModel)
    : PresenterLifecycle<MissingBoardPreviewFragment> {

    private var ref: WeakReference<MissingBoardPreviewFragment>? = null
    private val view get() = ref?.get()

    override fun viewCreated(v: MissingBoardPreviewFragment) {
        ref = WeakReference(v)

        // The weak reference was just made from v, which is still held here, so bind always
        // reaches the fragment.
        view?.bind(missing)
    }

    override fun viewStarted(v: MissingBoardPreviewFragment) {}
    override fun viewResumed() {}
    override fun viewPaused() {}
    override fun viewStopped() {}

    fun onSubmit() {
        (view?.activity as MissingBoardComposeActivity).submit()
    }
}
