/*
 * Drives the account screens (sign-up, sign-in, password reset and password change) by turning
 * button presses into view steps, validation toasts and calls to the account and password-reset
 * interactors. The view is held only between viewCreated/viewStarted and viewStopped, and every
 * view call goes through a safe call, so callbacks that arrive after the view has stopped update
 * nothing on screen. Each network action shows the indicator first and hides it in both its
 * success and failure callbacks. Facebook flows go out as an EventBus request and continue in the
 * callback it carries.
 */
package jp.raltetro.dokonokoapp.account.presenter

import android.content.Intent
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.account.domain.PasswordResetInteractor
import jp.raltetro.dokonokoapp.account.view.AccountNavigationPopupActivity
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractive
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import org.greenrobot.eventbus.EventBus

class AccountNavigationPresenter() : PresenterLifecycle<AccountNavigationView> {
    private val interactor = AccountInteractor
    private val stringRepository = Resource

    /**
     * Set again in viewStarted so a view that was stopped and then restarted is reattached.
     */
    private var view: AccountNavigationView? = null
    override fun viewCreated(v: AccountNavigationView) {
        view = v
    }

    override fun viewStarted(v: AccountNavigationView) {
        view = v
    }

    override fun viewResumed() {
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
        // Dropping the reference means pending interactor callbacks no longer touch a stopped
        // view, though toasts and preference writes in them still run.
        view = null
    }

    //サインアップ
    fun signUpPushed() {
        // Sign-up goes through a commitment step first; signUpCommitmentPushed then moves on to
        // REGISTRATION.
        view?.show(AccountNavigationView.Step.REGISTRATION_COMMITMENT)
    }

    fun signUpCommitmentPushed() {
        view?.show(AccountNavigationView.Step.REGISTRATION)
    }

    fun signUpWithFacebookPushed() {
        view?.showIndicator()
        // Nothing here performs the login: the request is posted to EventBus and its lambda runs
        // with the login result and a success flag.
        EventBus.getDefault().post(FacebookInteractive.LoginRequest(FacebookInteractive.Permission.READ) { result, succeed ->
            if (succeed && result != null) {
                interactor.signup(AccountInteractor.FacebookContext(result),
                    onSuccess = {
                        view?.hideIndicator()
                        view?.finishNavigation(true)
                    },
                    onFailure = {
                        view?.hideIndicator()
                        view?.finishNavigation(false, stringRepository.loadString(R.string.error_signup))
                    }
                )
            } else {
                // A failed or empty Facebook login toasts the sign-in error even in the sign-up
                // flow and leaves the navigation open.
                RaltetroApp.toast(R.string.error_signin)
                view?.hideIndicator()
            }
        })
    }

    fun signUpWithMailPushed() {
        view?.show(AccountNavigationView.Step.REGISTRATION_MAIL)
    }

    fun signUpWithMailRegistrationPushed(name: String, mail: String, password: String) {
        // If the name fails validation, the violation callback passes its argument `it` into the
        // error_restricted_name message together with the name field label, and the method returns
        // before the mail is checked.
        if (!Validator.isValidName(name, violationCallback = {
            RaltetroApp.toast(stringRepository.loadString(R.string.error_restricted_name, stringRepository.loadString(R.string.user_edit_name), it))
        })) {
            return
        }

        // A null result means the address was rejected; otherwise the returned value, not the raw
        // input, is sent to the interactor.
        val validatedMail = Validator.validateMailAddress(mail)
        if (null == validatedMail) {
            RaltetroApp.toast(R.string.error_invalid_mail)
        } else {
            // The indicator appears only after all local checks pass, so a validation failure
            // never leaves a spinner showing.
            view?.showIndicator()
            interactor.signup(AccountInteractor.MailContext(name, validatedMail, password),
                onSuccess = {
                    view?.hideIndicator()
                    view?.finishNavigation(true)
                },
                onFailure = {
                    view?.hideIndicator()
                    view?.finishNavigation(false, stringRepository.loadString(R.string.error_signup))
                }
            )
        }
    }

    //サインイン
    fun signInPushed() {
        view?.show(AccountNavigationView.Step.SIGNIN)
    }

    fun signInWithFacebookPushed() {
        view?.showIndicator()
        EventBus.getDefault().post(FacebookInteractive.LoginRequest(FacebookInteractive.Permission.READ) { result, succeed ->
            if (succeed && null != result) {
                interactor.signin(AccountInteractor.FacebookContext(result),
                    onSuccess = {
                        view?.hideIndicator()
                        view?.finishNavigation(true)
                    },
                    onFailure = {
                        view?.hideIndicator()
                        view?.finishNavigation(false, stringRepository.loadString(R.string.error_signin))
                    }
                )
            } else {
                RaltetroApp.toast(R.string.error_signin)
                view?.hideIndicator()
            }
        })
    }

    fun signInWithMailPushed() {
        view?.show(AccountNavigationView.Step.SIGNIN_MAIL)
    }

    fun signInWithMailSendPushed(mail: String, password: String) {
        val validatedMail = Validator.validateMailAddress(mail)
        if (null == validatedMail) {
            RaltetroApp.toast(R.string.error_invalid_mail)
        } else {
            view?.showIndicator()
            // Sign-in sends no name, only the validated mail and password.
            interactor.signin(AccountInteractor.MailContext(null, validatedMail, password),
                onSuccess = {
                    RaltetroPref.passwordResetEmail = null
                    view?.hideIndicator()
                    view?.finishNavigation(true)
                },
                onFailure = {
                    view?.hideIndicator()
                    view?.finishNavigation(false, stringRepository.loadString(R.string.error_signin))
                }
            )
        }
    }

    //パスワード再設定
    fun forgotPasswordPushed() {
        view?.show(AccountNavigationView.Step.RESET_PASSWORD)
    }

    fun resetPasswordPushed(mail: String) {
        val validatedMail = Validator.validateMailAddress(mail)
        if (null == validatedMail) {
            RaltetroApp.toast(R.string.error_invalid_mail)
        } else {
            view?.showIndicator()
            PasswordResetInteractor.resetPassword(
                validatedMail,
                onSuccess = {
                    RaltetroPref.passwordResetEmail = validatedMail
                    view?.hideIndicator()
                    view?.show(AccountNavigationView.Step.RESET_PASSWORD_DONE)
                },
                onFailure = {
                    view?.hideIndicator()
                    RaltetroApp.toast(R.string.error_passowrd_reset)
                }
            )
        }
    }

    //パスワード変更画面
    fun passwordChangePushed(password: String, token: String) {
        view?.showIndicator()
        // The token comes first and the new password second, the reverse of this method's own
        // parameter order.
        PasswordResetInteractor.changePassword(token, password,
            onSuccess = {
                view?.hideIndicator()
                RaltetroApp.toast(R.string.success_change_password)
                val data = Intent().putExtra(AccountNavigationPopupActivity.EXTRA_PASSWORD, password)
                view?.finishNavigation(true, null, data)
            },
            onFailure = {
                view?.hideIndicator()
                RaltetroApp.toast(R.string.error_password_change)
            }
        )
    }
}
