/*
 * Builds a sign-up popup: a padded column holding a picture and two rounded buttons, whose clicks
 * go to the presenter. Component builds the layout and stores both buttons into the view's
 * lateinit fields through owner, so the layout must be built before listeners are attached.
 */
package jp.raltetro.dokonokoapp.account.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.presenter.AccountNavigationPresenter
import jp.raltetro.dokonokoapp.view.RoundedButton
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.verticalLayout

class SignUpView(context: Context,
                 presenter: AccountNavigationPresenter) : FrameLayout(context) {

    /**
     * Both buttons are assigned only inside Component.createView, through owner.
     */
    private lateinit var signUpFacebookButton: Button
    private lateinit var signUpMailButton: Button
    init {
        // Must run before the listener lines; otherwise the lateinit fields are unset and reading
        // them throws.
        addView(Component().createView(AnkoContext.create(context, this)))
        setBackgroundColor(ContextCompat.getColor(context, R.color.popup))
        signUpFacebookButton.setOnClickListener { presenter.signUpWithFacebookPushed() }
        signUpMailButton.setOnClickListener { presenter.signUpWithMailPushed() }
    }

    private class Component : AnkoComponent<SignUpView> {
        override fun createView(ui: AnkoContext<SignUpView>): View = with(ui) {
            verticalLayout {
                padding = dimen(R.dimen.signup_popup_padding)

                imageView {
                    setImageResource(R.drawable.raltetro_touroku_dog)
                }.lparams {
                    gravity = Gravity.CENTER_HORIZONTAL
                }.lparams {
                    // Subtracts the column padding so the image sits the full image margin below
                    // the popup's top; a 24 margin with 16 padding gives an 8 top margin.
                    setMargins(0, dimen(R.dimen.menu_signin_image_margin) - dimen(R.dimen.signup_popup_padding), 0, dimen(R.dimen.menu_signin_image_margin))
                    gravity = Gravity.CENTER_HORIZONTAL
                }
                owner.signUpFacebookButton = ankoView({ RoundedButton(it) }) {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                    setText(R.string.signup_facebook)
                }.lparams(matchParent) {
                    setMargins(0, dip(10), 0, dip(10))
                }
                // Keeps RoundedButton's own text size, unlike the Facebook button's 13dip.
                owner.signUpMailButton = ankoView({ RoundedButton(it) }) {
                    setText(R.string.signup_mail)
                }.lparams(matchParent) {
                    setMargins(0, dip(20), 0, dip(10))
                }
            }
        }
    }
}
