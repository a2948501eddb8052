/*
 * Builds a sign-up popup with an image, three tappable commitment statements and a sign-up button
 * that is enabled only while all three statements are selected. The view's init inflates the
 * nested Anko component, which stores the three text views and the button into the owner's
 * lateinit fields. Each tap calls validateCheck, which reads those fields. The button's click is
 * forwarded to the presenter. The layout must be created before anything touches those fields, or
 * the lateinit access throws.
 */
package jp.raltetro.dokonokoapp.account.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.presenter.AccountNavigationPresenter
import jp.raltetro.dokonokoapp.view.RoundedButton

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.padding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.textView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SignUpCommitmentView(context: Context,
                           presenter: AccountNavigationPresenter) : FrameLayout(context) {
    /**
     * Each check keeps its checked state in View.isSelected, and the left drawable is swapped to
     * match that state.
     */
    private lateinit var commitmentCheck1: TextView
    private lateinit var commitmentCheck2: TextView
    private lateinit var commitmentCheck3: TextView
    private lateinit var signUpButton: Button

    /**
     * As a nested class, the component can assign the outer view's private fields through
     * ui.owner.
     */
    internal class Component: AnkoComponent<SignUpCommitmentView> {
        /**
         * The shared listener picks the icon from the state before flipping it. An unselected view
         * gets the on icon and becomes selected; a selected one gets the off icon and is cleared.
         * The owner then re-evaluates all three checks.
         */
        override fun createView(ui: AnkoContext<SignUpCommitmentView>): View = with(ui) {
            // Toggles the clicked commitment check and re-validates the sign-up button
            val checkListener = { v: View ->
                val imageId = if (!v.isSelected) R.drawable.raltetro_commitment_check_on
                                else R.drawable.raltetro_commitment_check_off
                (v as TextView).setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0)
                v.isSelected = !v.isSelected
                ui.owner.validateCheck()
            }

            verticalLayout {
                // The same padding dimension is reused as the image's top and bottom margin.
                padding = dimen(R.dimen.signup_popup_padding)
                imageView { setImageResource(R.drawable.raltetro_touroku_dog_cat) }
                        .lparams(wrapContent, wrapContent) {
                            gravity = Gravity.CENTER_HORIZONTAL
                            setMargins(0, dimen(R.dimen.signup_popup_padding),
                                    0, dimen(R.dimen.signup_popup_padding))
                        }
                ui.owner.commitmentCheck1 = textView {
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_commitment_check_off, 0, 0, 0)
                    compoundDrawablePadding = dimen(R.dimen.signup_commitment_checkbox_padding)
                    // dimen already returns a pixel size, so the PX unit keeps the text size from
                    // being scaled by density a second time.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.signup_commitment_font).toFloat())
                    setOnClickListener(checkListener)
                    setText(R.string.signup_commitment_1)
                }.lparams(wrapContent, wrapContent) {
                    setMargins(0, dimen(R.dimen.signup_commitment_vert_margin),
                            0, dimen(R.dimen.signup_commitment_vert_margin))
                }
                ui.owner.commitmentCheck2 = textView {
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_commitment_check_off, 0, 0, 0)
                    compoundDrawablePadding = dimen(R.dimen.signup_commitment_checkbox_padding)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.signup_commitment_font).toFloat())
                    setOnClickListener(checkListener)
                    setText(R.string.signup_commitment_2)
                }.lparams(wrapContent, wrapContent) {
                    setMargins(0, dimen(R.dimen.signup_commitment_vert_margin),
                            0, dimen(R.dimen.signup_commitment_vert_margin))
                }
                ui.owner.commitmentCheck3 = textView {
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_commitment_check_off, 0, 0, 0)
                    compoundDrawablePadding = dimen(R.dimen.signup_commitment_checkbox_padding)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.signup_commitment_font).toFloat())
                    setOnClickListener(checkListener)
                    setText(R.string.signup_commitment_3)
                }.lparams(wrapContent, wrapContent) {
                    setMargins(0, dimen(R.dimen.signup_commitment_vert_margin),
                            0, dimen(R.dimen.signup_commitment_vert_margin))
                }
                ui.owner.signUpButton = ankoView({ RoundedButton(it) }) {
                    // The button starts disabled because every check starts unselected, and
                    // validateCheck is the only place that enables it.
                    isEnabled = false
                    setText(R.string.signup_button)
                }.lparams(matchParent, wrapContent) {
                        setMargins(0, dimen(R.dimen.signup_commitment_button_top_margin),
                                0, 0)
                    }
            }
        }
    }

    /**
     * For example, after tapping checks 1 and 3 the result is false, and tapping check 2 makes it
     * true. Tapping check 1 again deselects it and disables the button.
     */
    internal fun validateCheck() {
        signUpButton.isEnabled = commitmentCheck1.isSelected &&
                commitmentCheck2.isSelected &&
                commitmentCheck3.isSelected
    }

    init {
        // This call fills the lateinit fields, so it must come before the listener is set on
        // signUpButton below.
        addView(Component().createView(AnkoContext.create(context, this)))
        backgroundColor = ContextCompat.getColor(context, R.color.popup)
        // The presenter is only reachable through this click, and the click can only happen while
        // the button is enabled.
        signUpButton.setOnClickListener { presenter.signUpCommitmentPushed() }
    }
}
