/*
 * Shows a popup form with two password fields and a commit button. When the local checks pass, it
 * hands the new password and the token given at construction to the presenter's
 * passwordChangePushed. The nested Component builds the layout and fills the view's lateinit
 * fields through ui.owner, so it must run before anything touches them. Clicks go through
 * validate, which stops at the first failing rule and reports it either on the password field or
 * by toast.
 */
package jp.raltetro.dokonokoapp.account.view

import android.support.v4.content.ContextCompat
import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.presenter.AccountNavigationPresenter
import jp.raltetro.dokonokoapp.view.RoundedButton
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class PasswordChangeView(context: Context, token: String, presenter: AccountNavigationPresenter): FrameLayout(context) {
    private lateinit var passwordEditText: EditText
    private lateinit var confirmEditText: EditText
    private lateinit var commitButton: Button

    /**
     * Building the layout first is what assigns passwordEditText, confirmEditText and
     * commitButton; attaching the click listener before addView would read an unset lateinit field
     * and throw.
     */
    init {
        addView(Component().createView(AnkoContext.Companion.create(context, this)))
        setBackgroundColor(ContextCompat.getColor(context, R.color.popup))
        commitButton.setOnClickListener {
            if (validate()) {
                presenter.passwordChangePushed(passwordEditText.text.toString(), token)
            }
        }
    }
    /**
     * Checks run in order and the first failure returns false: blank, then shorter than
     * PASSWORD_REQUIRED_COUNT, then differing from the confirmation. Only the first two mark the
     * password field; a mismatch shows a toast instead.
     */
    private fun validate(): Boolean {
        // Catches whitespace-only input that the length check alone would let through, e.g. eight
        // spaces has length 8 but is blank.
        if (passwordEditText.text.isBlank()) {
            passwordEditText.error = context.getString(R.string.error_signup_less_password)
            return false
        }
        // With the count at 8, "abcdefg" (7 characters) fails here and "abcdefgh" passes; this and
        // the blank case show the same message.
        if (passwordEditText.text.length < PASSWORD_REQUIRED_COUNT) {
            passwordEditText.error = context.getString(R.string.error_signup_less_password)
            return false
        }
        val password = passwordEditText.text.toString()
        // The comparison is exact, so a difference in case or a trailing space counts as a
        // mismatch.
        if (password != confirmEditText.text.toString()) {
            RaltetroApp.toast(R.string.error_password_not_matched)
            return false
        }
        return true
    }

    internal class Component: AnkoComponent<PasswordChangeView> {
        override fun createView(ui: AnkoContext<PasswordChangeView>): View {
            return with(ui) {
                scrollView {
                    verticalLayout {
                        padding = dimen(R.dimen.signup_popup_input_padding)
                        // Each widget built here is stored into the owning view's field through
                        // ui.owner, which is how the outer class gets its references.
                        ui.owner.passwordEditText = editText {
                            hint = ctx.getString(R.string.password_change_hint)
                            // dimen returns pixels, so the size is set in px units to avoid
                            // scaling it a second time.
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            singleLine = true
                            // NEXT moves the keyboard on to the confirmation field; no editor
                            // action listener is set, so DONE on that field does not submit, and
                            // only the button click runs validation.
                            imeOptions = EditorInfo.IME_ACTION_NEXT
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            gravity = Gravity.CENTER_HORIZONTAL
                        }.lparams(matchParent, wrapContent) {
                            topMargin = dip(65)
                        }
                        ui.owner.confirmEditText = editText {
                            hint = ctx.getString(R.string.password_change_confirm_hint)
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            singleLine = true
                            imeOptions = EditorInfo.IME_ACTION_DONE
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            gravity = Gravity.CENTER_HORIZONTAL
                        }.lparams(matchParent, wrapContent) {
                            topMargin = dip(33)
                        }
                        // RoundedButton has no DSL builder here, so it is added with addView first
                        // and lparams then sets layout params on the already-added child.
                        ui.owner.commitButton = RoundedButton(context).also {
                            it.setText(R.string.password_change_commit)
                            addView(it)
                        }.lparams(dimen(R.dimen.popup_rounded_button_width), wrapContent) {
                            topMargin = dip(96)
                            bottomMargin = dip(10)
                            gravity = Gravity.CENTER_HORIZONTAL
                        }
                    }
                }
            }
        }
    }
    companion object {
        private val PASSWORD_REQUIRED_COUNT = 8
    }
}
