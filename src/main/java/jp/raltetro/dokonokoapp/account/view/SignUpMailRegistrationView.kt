/*
 * Shows a sign-up popup with a scrolling form for name, mail and password and a registration
 * button, and passes the entered text to the presenter. The nested Component builds the layout
 * with Anko and assigns the owner's lateinit fields while it builds. The init block then wires the
 * button. On each click, validate checks the fields in a fixed order. Only when every check passes
 * does it call signUpWithMailRegistrationPushed with the three strings.
 */
package jp.raltetro.dokonokoapp.account.view

import android.content.Context
import android.graphics.Color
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
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.view.RoundedButton
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class SignUpMailRegistrationView(context: Context, presenter: AccountNavigationPresenter) : FrameLayout(context) {
    companion object {
        /**
         * Minimum password length in characters: a 7-character password is rejected and an
         * 8-character one passes.
         */
        private const val PASSWORD_REQUIRED_COUNT = 8
    }

    /**
     * These four fields are assigned inside Component.createView, so they can't be read until the
     * addView call in init has run.
     */
    private lateinit var nameEditText: EditText
    private lateinit var mailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var registrationButton: Button

    init {
        // This must run before setOnClickListener, because registrationButton only gets a value
        // while the view is built; reversing the order throws
        // UninitializedPropertyAccessException.
        addView(Component().createView(AnkoContext.create(context, this)))
        backgroundColor = ContextCompat.getColor(context, R.color.popup)
        registrationButton.setOnClickListener {
            // The text is read at click time, and the presenter is called only after validate
            // returns true.
            if (validate())
                presenter.signUpWithMailRegistrationPushed(nameEditText.text.toString(), mailEditText.text.toString(), passwordEditText.text.toString())
        }
    }

    private class Component : AnkoComponent<SignUpMailRegistrationView> {
        override fun createView(ui: AnkoContext<SignUpMailRegistrationView>): View = with(ui) {
            scrollView {
                verticalLayout {
                    padding = dimen(R.dimen.signup_popup_input_padding)
                    ui.owner.nameEditText = editText {
                        hint = ui.ctx.getString(R.string.signup_name_hint)
                        // Anko's dimen returns a value already converted to pixels, so the size is
                        // given in PX to avoid scaling it a second time.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        singleLine = true
                        // NEXT moves the keyboard's focus onward to the next field; the password
                        // field uses DONE because it is the last input.
                        imeOptions = EditorInfo.IME_ACTION_NEXT
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.lparams(width = matchParent, height = wrapContent)

                    ui.owner.mailEditText = editText {
                        hint = ui.ctx.getString(R.string.signup_mail_hint)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        singleLine = true
                        imeOptions = EditorInfo.IME_ACTION_NEXT
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.lparams(width = matchParent, height = wrapContent) {
                        setMargins(0, dip(25), 0, 0)
                    }
                    textView {
                        // The textSize setter works in sp, so this footer hint has a fixed small
                        // size rather than the app_font dimension the inputs use.
                        textSize = 11f
                        textColor = Color.LTGRAY
                        setText(R.string.signup_mail_footer_hint)
                    }.lparams(width = matchParent, height = wrapContent)
                    ui.owner.passwordEditText = editText {
                        hint = ui.ctx.getString(R.string.signup_password_hint)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        singleLine = true
                        imeOptions = EditorInfo.IME_ACTION_DONE
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.lparams(width = matchParent, height = wrapContent) {
                        setMargins(0, dip(12), 0, 0)
                    }

                    // RoundedButton has no DSL factory, so it is created and added to this layout by hand
                    ui.owner.registrationButton = RoundedButton(AnkoInternals.getContext(this)).apply {
                        setText(R.string.signup_registration_title)
                        // Adding it here places the button after the password field; the lparams
                        // that follow then give it a fixed width, centre it and add large top
                        // spacing.
                        AnkoInternals.addView(this@verticalLayout, this)
                    }.lparams(width = dimen(R.dimen.popup_rounded_button_width), height = wrapContent) {
                        setMargins(0, dip(116), 0, dip(10))
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                }
            }
        }
    }

    /**
     * Checks run top to bottom and the first failure returns false, so each click marks at most
     * one field. For example, a blank name together with a short password only puts an error on
     * the name.
     */
    private fun validate(): Boolean {
        return when {
            nameEditText.text.isBlank() -> {
                nameEditText.error = context.getString(R.string.error_signup_empty_name)
                false
            }
            // Validator reports its message through the lambda, which shows it on the name field;
            // the rule it applies lives in Validator.
            !Validator.isValidLength(nameEditText.text.toString(), Validator.Target.UserName) { nameEditText.error = it } -> false
            // The mail only has to be non-blank here; no address format check is made in this
            // view.
            mailEditText.text.isBlank() -> {
                mailEditText.error = context.getString(R.string.error_signup_empty_mail)
                false
            }
            // Length is taken from the raw text with no trimming, so eight spaces count as eight
            // characters.
            passwordEditText.text.length < PASSWORD_REQUIRED_COUNT -> {
                passwordEditText.error = context.getString(R.string.error_signup_less_password)
                false
            }
            else -> true
        }
    }
}
