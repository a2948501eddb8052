/*
 * Builds a password-reset popup: an email field above a rounded button, laid out with Anko on a
 * popup-coloured background. The init block builds the layout first, which fills both lateinit
 * fields, and only then wires the button. A click runs validation and, when the field is not
 * blank, hands its text to the presenter's resetPasswordPushed.
 */
package jp.raltetro.dokonokoapp.account.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.presenter.AccountNavigationPresenter
import jp.raltetro.dokonokoapp.view.RoundedButton
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class PasswordResetView(context: Context, presenter: AccountNavigationPresenter) : FrameLayout(context) {

    private lateinit var mailEditText: EditText
    private lateinit var resetButton: Button

    init {
        // This must run before the click listener is set, because createView is what assigns
        // mailEditText and resetButton; reading them earlier would throw
        // UninitializedPropertyAccessException.
        addView(Component().createView(AnkoContext.create(context, this)))
        setBackgroundColor(ContextCompat.getColor(context, R.color.popup))

        resetButton.setOnClickListener {
            if (validate()) {
                presenter.resetPasswordPushed(mailEditText.text.toString())
            }
        }
    }

    /**
     * Only blankness is checked, so "   " fails and shows the error on the field itself, while any
     * non-blank text passes, whether or not it is a well-formed address.
     */
    private fun validate(): Boolean = when {
        mailEditText.text.isBlank() -> {
            mailEditText.error = context.getString(R.string.error_signup_empty_mail)
            false
        }
        else -> true
    }

    private class Component : AnkoComponent<PasswordResetView> {
        override fun createView(ui: AnkoContext<PasswordResetView>): View = with(ui) {
            verticalLayout {
                padding = dimen(R.dimen.signup_popup_input_padding)

                // Assigning into the owner's private fields works here because Component is nested
                // inside PasswordResetView.
                ui.owner.mailEditText = editText {
                    hint = ui.ctx.getString(R.string.signup_mail_hint)
                    // The dimension is already resolved to pixels, so COMPLEX_UNIT_PX keeps
                    // setTextSize from scaling it a second time.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
                    setSingleLine(true)
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
                    gravity = Gravity.CENTER_HORIZONTAL
                }.lparams(width = matchParent, height = wrapContent) {
                    setMargins(0, dip(65), 0, 0)
                }

                // The button's width comes from a dimension resource, and it sits centred with a
                // fixed 195dp gap above it.
                ui.owner.resetButton = ankoView({ RoundedButton(it) }) { setText(R.string.password_reset_title) }
                        .lparams(width = dimen(R.dimen.popup_rounded_button_width), height = wrapContent) {
                    setMargins(0, dip(195), 0, dip(10))
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            }
        }
    }
}
