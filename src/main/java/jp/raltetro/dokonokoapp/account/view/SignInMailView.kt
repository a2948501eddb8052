/*
 * Builds an email-and-password sign-in form inside a FrameLayout, with the layout built by a
 * nested Anko component. While it builds the view, that component assigns the four lateinit widget
 * fields. The init block runs the component first, then wires the sign-in button, prefills the
 * fields and wires the forgot-password button. A sign-in tap reaches the presenter only when the
 * local validate check passes.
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
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.presenter.AccountNavigationPresenter
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.view.RoundedButton
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class SignInMailView(
    context: Context,
    password: String?,
    presenter: AccountNavigationPresenter
) : FrameLayout(context) {

    private lateinit var mailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var signInButton: Button
    private lateinit var passwordForgotButton: Button

    init {
        // createView assigns the lateinit fields through ui.owner, so the listener and prefill
        // code below depends on this line running first; reading any of those fields earlier would
        // throw UninitializedPropertyAccessException.
        val view = Component().createView(AnkoContext.create(context, this))
        addView(view)

        backgroundColor = ContextCompat.getColor(context, R.color.popup)

        signInButton.setOnClickListener {
            if (validate()) {
                // The raw text of both fields is passed on; the only local checks are the ones in
                // validate.
                presenter.signInWithMailSendPushed(
                    mailEditText.text.toString(),
                    passwordEditText.text.toString()
                )
            }
        }

        // A stored password-reset email takes precedence; the last account email is used only when
        // it is null, because setText returns Unit and so let never yields null here.
        RaltetroPref.passwordResetEmail?.let {
            mailEditText.setText(it, TextView.BufferType.NORMAL)
        } ?: run {
            mailEditText.setText(RaltetroPref.lastAccountEmail, TextView.BufferType.NORMAL)
        }

        // A null password leaves the password field empty.
        password?.let {
            passwordEditText.setText(it, TextView.BufferType.NORMAL)
        }

        passwordForgotButton.setOnClickListener {
            presenter.forgotPasswordPushed()
        }

    }

    private class Component : AnkoComponent<SignInMailView> {
        override fun createView(ui: AnkoContext<SignInMailView>): View =
            ui.scrollView {
                verticalLayout {
                    padding = dimen(R.dimen.signup_popup_input_padding)

                    // ui.owner is this SignInMailView, passed as owner to AnkoContext.create, so
                    // the nested class can set the outer view's private fields.
                    ui.owner.mailEditText = editText {
                        hint = ui.ctx.getString(R.string.signup_mail_hint)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        singleLine = true
                        // NEXT moves the keyboard action to the password field, which uses DONE
                        // instead.
                        imeOptions = EditorInfo.IME_ACTION_NEXT
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.lparams(width = matchParent, height = wrapContent) {
                        topMargin = dip(65)
                    }


                    ui.owner.passwordEditText = editText {
                        hint = ui.ctx.getString(R.string.signin_password_hint)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        singleLine = true
                        imeOptions = EditorInfo.IME_ACTION_DONE
                        inputType =
                                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.lparams(width = matchParent, height = wrapContent) {
                        topMargin = dip(33)
                    }


                    // Both buttons share one fixed width from a dimension resource and are centred
                    // by layout gravity.
                    ui.owner.signInButton = ankoView({ RoundedButton(it) }) {
                        setText(R.string.signin_title)
                    }.lparams(
                        width = dimen(R.dimen.popup_rounded_button_width),
                        height = wrapContent
                    ) {
                        topMargin = dip(60)
                        bottomMargin = dip(10)
                        gravity = Gravity.CENTER_HORIZONTAL
                    }

                    ui.owner.passwordForgotButton = ankoView({ RoundedButton(it) }) {
                        setText(R.string.signin_forgot_password_title)
                    }.lparams(
                        width = dimen(R.dimen.popup_rounded_button_width),
                        height = wrapContent
                    ) {
                        topMargin = dip(20)
                        bottomMargin = dip(10)
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                }
            }
    }

    /**
     * The checks run in order and stop at the first failure, so each tap marks at most one field.
     * For example, a blank email with an empty password sets an error only on the email field.
     * Blank means empty or whitespace-only.
     */
    private fun validate(): Boolean {
        val result: Boolean
        if (mailEditText.text.isBlank()) {
            mailEditText.error = context.getString(R.string.error_signup_empty_mail)
            result = false
        } else if (passwordEditText.text.length < PASSWORD_REQUIRED_COUNT) {
            passwordEditText.error = context.getString(R.string.error_signin_input_password)
            result = false
        } else {
            result = true
        }

        return result
    }


    companion object {
        /**
         * This is the minimum password length checked by validate; at 1, any non-empty password is
         * accepted.
         */
        private const val PASSWORD_REQUIRED_COUNT = 1
    }

}
