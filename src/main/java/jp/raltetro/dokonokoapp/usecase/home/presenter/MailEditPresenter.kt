/*
 * Checks the mail address typed on the edit screen and sends it through UserEditInteractor for the
 * signed-in user. On success the screen closes; on failure an error is toasted. The activity is
 * held only through a weak reference set in viewCreated, so each view access is skipped once the
 * activity is gone. onDone returns at once if it is called before viewCreated.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.module.net.HttpError
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.home.view.MailEditActivity
import jp.raltetro.dokonokoapp.user.domain.UserEditInteractor
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.toast
import java.lang.ref.WeakReference

class MailEditPresenter : PresenterLifecycle<MailEditActivity> {

    private var ref: WeakReference<MailEditActivity>? = null
    private val view get() = ref?.get()

    private val interactor = UserEditInteractor()
    private val accountRepository = RaltetroApp.accountRepository

    override fun viewCreated(v: MailEditActivity) {
        ref = WeakReference(v)
    }

    override fun viewStarted(v: MailEditActivity) {
    }

    override fun viewResumed() {
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
    }


    fun onDone() {

        // Returns early when no view is attached or the address field is null.
        val addr = view?.mailAddress?.toString() ?: return
        if (addr.isEmpty() || addr.isBlank()) {
            view?.toast(R.string.error_signup_empty_mail)
            return
        }

        // A null result from the validator means the address is rejected.
        if (Validator.validateMailAddress(addr) == null) {
            view?.toast(R.string.error_invalid_mail)
            return
        }

        view?.progress(true)

        // If no user account is stored, nothing is sent.
        val user = accountRepository.userAccount?.user ?: return
        interactor.editEmail(
            user.id,
            addr,
            {
                view?.progress(false)
                view?.finish()
            },
            {
                view?.progress(false)
                // Only a 422 response that carries the not-unique error code is reported as a
                // duplicated address. Any other failure gets the generic message.
                view?.toast(if (it.code == 422 && it.errorCode == HttpError.ERROR_CODE_NOT_UNIQUE) {
                    R.string.error_edit_mail_duplicated
                } else {
                    R.string.error_edit_mail_other
                })
            }
        )

    }
}
