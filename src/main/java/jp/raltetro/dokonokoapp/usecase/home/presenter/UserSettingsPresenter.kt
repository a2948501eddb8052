/*
 * Drives the user settings screen for a UserSettingsFragment, holding the view only between
 * viewStarted and viewStopped so callbacks that arrive later find view null and do nothing. On
 * start it shows the cached account user at once, then refreshes it from the server. Button
 * handlers open the sub-settings activities, sign out, or run account deletion as a chain: the
 * user is reloaded with books, deletion goes ahead only when the book list is empty, and success
 * ends in sign-out. The deleting flag spans that chain and is read by canBack.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import android.content.Intent
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.home.domain.UserSettingsInteractor
import jp.raltetro.dokonokoapp.usecase.home.view.BlockListActivity
import jp.raltetro.dokonokoapp.usecase.home.view.MailEditActivity
import jp.raltetro.dokonokoapp.usecase.home.view.NotificationSettingsActivity
import jp.raltetro.dokonokoapp.usecase.home.view.ShareSettingsActivity
import jp.raltetro.dokonokoapp.usecase.home.view.UserSettingsFragment
import jp.raltetro.dokonokoapp.user.domain.UserInteractor
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast

/**
 * Presenter of user settings page
 */
class UserSettingsPresenter : PresenterLifecycle<UserSettingsFragment> {
    private val userInteractor = UserInteractor()
    private val accountRepository = RaltetroApp.accountRepository
    private val interactor = UserSettingsInteractor()
    /**
     * Null while the screen is stopped; every use goes through ?. so late network callbacks change
     * nothing on screen.
     */
    private var view: UserSettingsFragment? = null
    private val strings = Resource

    override fun viewCreated(v: UserSettingsFragment) {
        view = v
    }

    override fun viewStarted(v: UserSettingsFragment) {
        view = v
        // Binds the cached user first, which may be null, so the screen has content before
        // loadUser's reply replaces it.
        view?.bindUser(accountRepository.userAccount?.user)
        loadUser()
    }

    override fun viewResumed() {
        view?.setTitle(strings.loadString(R.string.user_settings))
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
        view = null
    }

    fun mailSettingsPressed() {
        // Does nothing when no user is cached; otherwise hands the user's current email to the
        // edit screen.
        this.accountRepository.userAccount?.user?.let {
            view?.run {
                startActivity(
                    Intent(
                        activity,
                        MailEditActivity::class.java
                    ).putExtra(MailEditActivity.EXTRA_MAIL_ADDRESS, it.email)
                )
            }
        }
    }

    fun shereSettingsPressed() {
        view?.run {
            startActivity(
                Intent(
                    activity,
                    ShareSettingsActivity::class.java
                )
            )
        }
    }

    fun notificationSettingsPressed() {
        view?.run {
            startActivity(
                Intent(
                    activity,
                    NotificationSettingsActivity::class.java
                )
            )
        }
    }

    fun blockSettingsPressed() {
        view?.run {
            startActivity(
                Intent(
                    activity,
                    BlockListActivity::class.java
                )
            )
        }
    }

    fun signOutPressed() {
        signOut()
    }

    fun deleteAccountPressed() {
        view?.run { confirmDeleteAccount() }
    }

    /**
     * True from the first onDeleteAccount call until validation fails or deletion reports back;
     * repeated presses in that window are ignored, and canBack returns false.
     */
    internal var deleting = false
    fun onDeleteAccount() {
        if (!deleting) {
            deleting = true
            // Example: validation true and deletion false clears the flag without signing out;
            // both true clears the flag and then signs out.
            validateForDeleteAccount { validateResult ->
                if (validateResult) {
                    deleteAccount { result ->
                        deleting = false
                        if (result) {
                            signOut()
                        }
                    }
                } else {
                    deleting = false
                }
            }
        }
    }

    internal fun signOut() {
        // Logs out through the interactor before notifying the view, so onSignOut runs only after
        // logout has returned.
        interactor.logout()
        view?.run { onSignOut() }
    }

    private fun loadUser() {
        accountRepository.userAccount?.user?.let {
            // The spinner is switched off in both the success and the failure callback.
            view?.activity?.progress(true)
            userInteractor.loadUserData(
                userId = it.id,
                shouldLoadBooks = false,
                onSuccess = { result, _ ->
                    view?.activity?.progress(false)
                    view?.bindUser(result)

                },
                onFailure = {
                    view?.activity?.progress(false)
                }
            )
        }
    }

    /**
     * Reports true only when signed in with a cached account and the reloaded book list is empty;
     * every other path shows a toast and reports false, and each path calls resultCallback once.
     */
    private fun validateForDeleteAccount(resultCallback: (Boolean) -> Unit) {
        if (accountRepository.isSignIn && accountRepository.userAccount != null) {
            view?.activity?.progress(true)
            // Unlike loadUser, books are not turned off here, because their count decides whether
            // deletion is allowed.
            userInteractor.loadUserData(
                userId = accountRepository.userAccount!!.user.id,
                onSuccess = { _, books ->
                    view?.activity?.progress(false)
                    if (books.isNotEmpty()) {
                        view?.activity?.run {
                            longToast(R.string.error_delete_account_condition)
                        }
                        resultCallback(false)
                    } else {
                        resultCallback(true)
                    }
                },
                onFailure = {
                    view?.activity?.run {
                        progress(false)
                        toast(R.string.error_delete_account)
                    }
                    resultCallback(false)
                }
            )
        } else {
            view?.activity?.run {
                toast(R.string.error_delete_account)
            }
            resultCallback(false)
        }
    }

    internal fun deleteAccount(callback: (Boolean) -> Unit) {
        interactor.deleteAccount(
            {
                // Uses the application-level toast rather than the activity's, since view may
                // already be null when this callback runs.
                RaltetroApp.toast(R.string.success_delete_account)
                callback(true)
            },
            {
                view?.activity?.run {
                    toast(R.string.error_delete_account)
                }
                callback(false)
            })
    }

    /**
     * Blocks back navigation while a deletion chain is still running.
     */
    fun canBack(): Boolean {
        return !deleting
    }
}
