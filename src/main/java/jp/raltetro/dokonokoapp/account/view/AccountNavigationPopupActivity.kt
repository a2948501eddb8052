/*
 * Hosts the account flows (entrance, sign-up, sign-in, password reset and change) as step views
 * added to a popup and driven by AccountNavigationPresenter. Intent extras pick the first step and
 * supply the step views. Each lifecycle callback goes to the presenter, and resume, pause and
 * activity results also go to the Facebook helper. The presenter calls back through show, the
 * indicator methods and finishNavigation, which ends the activity with a result.
 */
package jp.raltetro.dokonokoapp.account.view

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.presenter.AccountNavigationPresenter
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractiveObject
import jp.raltetro.dokonokoapp.view.PopupActivity
import jp.raltetro.dokonokoapp.view.util.progress

class AccountNavigationPopupActivity : PopupActivity(), AccountNavigationView {
    /**
     * Intent extra keys: EXTRA_STEP holds a Step ordinal, and the others are strings passed into
     * the views that show builds.
     */
    companion object {
        val EXTRA_STEP = "step"
        val EXTRA_REASON = "reason"
        val EXTRA_PASSWORD = "password"
        val EXTRA_PASSWORD_CHANGE_TOKEN = "passwordChangeToken"
    }

    private val presenter = AccountNavigationPresenter()
    private val stringRepository = Resource
    /**
     * Holds this activity through a WeakReference and gets its onResume, onPause and
     * onActivityResult calls from here.
     */
    private val facebookInteractiveObject = FacebookInteractiveObject(WeakReference(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter receives this view before any step view is added.
        presenter.viewCreated(this)

        if (savedInstanceState == null) {
            // Runs only on a fresh start, so no step is re-added when there is saved state. The
            // extra is an ordinal: 4 gives SIGNIN, and a missing extra gives ENTRANCE.
            show(AccountNavigationView.Step.values()[intent.getIntExtra(EXTRA_STEP, 0)])
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.viewResumed()
        facebookInteractiveObject.onResume()
    }

    override fun onPause() {
        super.onPause()
        presenter.viewPaused()
        facebookInteractiveObject.onPause()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is also passed to the Facebook helper.
        facebookInteractiveObject.onActivityResult(requestCode, resultCode, data)
    }

    override fun show(step: AccountNavigationView.Step) {
        when (step) {
            AccountNavigationView.Step.ENTRANCE -> {
                // The reason extra is formatted into R.string.signup_reason_format to make the
                // entrance text.
                addView(EntranceView(this,
                        presenter,
                        stringRepository.loadString(R.string.signup_reason_format, intent.getStringExtra(EXTRA_REASON))))
            }
            AccountNavigationView.Step.REGISTRATION_COMMITMENT -> {
                addView(SignUpCommitmentView(this, presenter))
            }
            AccountNavigationView.Step.REGISTRATION -> {
                addView(SignUpView(this, presenter))
            }
            AccountNavigationView.Step.REGISTRATION_MAIL -> {
                addView(SignUpMailRegistrationView(this, presenter))
            }
            AccountNavigationView.Step.SIGNIN -> {
                addView(SignInView(this, presenter))
            }
            AccountNavigationView.Step.SIGNIN_MAIL -> {
                addView(SignInMailView(this, intent.getStringExtra(EXTRA_PASSWORD), presenter))
            }
            AccountNavigationView.Step.RESET_PASSWORD -> {
                addView(PasswordResetView(this, presenter))
            }
            AccountNavigationView.Step.RESET_PASSWORD_DONE -> {
                addView(PasswordResetDoneView(this))
            }
            AccountNavigationView.Step.CHANGE_PASSWORD -> {
                addView(PasswordChangeView(this, intent.getStringExtra(EXTRA_PASSWORD_CHANGE_TOKEN), presenter))
            }
        }
    }

    override fun finishNavigation(succeed: Boolean, error: String?, data: Intent?) {
        // The caller gets RESULT_OK only when succeed is true. Data is returned either way, and a
        // non-null error is toasted before finishing.
        setResult(if (succeed) FragmentActivity.RESULT_OK else FragmentActivity.RESULT_CANCELED, data)
        error?.also { RaltetroApp.toast(it) }
        finish()
    }

    override fun showIndicator() {
        // Back stays blocked while the progress indicator shows; hideIndicator allows it again.
        isBackAllowed = false
        progress(true)
    }

    override fun hideIndicator() {
        progress(false)
        isBackAllowed = true
    }
}
