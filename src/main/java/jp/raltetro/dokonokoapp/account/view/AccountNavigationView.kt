/*
 * Lets a presenter drive the account popup: show a step, toggle a busy indicator, end the flow.
 */
package jp.raltetro.dokonokoapp.account.view

import android.content.Intent

interface AccountNavigationView {
    /**
     * Order matters, because callers pass a Step's ordinal as EXTRA_STEP.
     */
    enum class Step {
        ENTRANCE,
        REGISTRATION_COMMITMENT,
        REGISTRATION,
        REGISTRATION_MAIL,
        SIGNIN,
        SIGNIN_MAIL,
        RESET_PASSWORD,
        RESET_PASSWORD_DONE,
        CHANGE_PASSWORD
    }

    fun show(step: Step)
    fun showIndicator()
    fun hideIndicator()
    fun finishNavigation(succeed: Boolean, error: String? = null, data: Intent? = null)
}
