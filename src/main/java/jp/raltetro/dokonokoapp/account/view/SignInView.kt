/*
 * Builds a sign-in popup panel in code with Anko: an image above two full-width rounded buttons,
 * on the popup background color. The init block builds the nested Component, which stores both
 * buttons in the owner's lateinit fields as it creates them. Only then can the click listeners
 * forward taps to the presenter.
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
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.dimen
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class SignInView(context: Context, presenter: AccountNavigationPresenter) : FrameLayout(context) {

    /**
     * Assigned inside Component.createView through ui.owner, so reading either button before
     * addView runs would throw UninitializedPropertyAccessException.
     */
    private lateinit var signInWithFacebookButton: Button
    private lateinit var signInWithMailButton: Button

    init {
        // Passing this as owner lets Component fill the button fields; this must come before the
        // listeners are attached below.
        addView(Component().createView(AnkoContext.create(context, this)))
        backgroundColor = ContextCompat.getColor(context, R.color.popup)

        signInWithFacebookButton.setOnClickListener { presenter.signInWithFacebookPushed() }
        signInWithMailButton.setOnClickListener { presenter.signInWithMailPushed() }
    }

    /**
     * Nested inside SignInView, so it may assign the outer class's private button fields.
     */
    private class Component : AnkoComponent<SignInView> {
        override fun createView(ui: AnkoContext<SignInView>): View = with(ui) {
            verticalLayout {
                padding = dimen(R.dimen.signup_popup_padding)

                imageView {
                    setImageResource(R.drawable.raltetro_touroku_dog)
                }.lparams(width = wrapContent, height = wrapContent) {
                    gravity = Gravity.CENTER_HORIZONTAL
                    // The top margin is reduced by the layout's own padding
                    setMargins(0,
                            dimen(R.dimen.menu_signin_image_margin) - dimen(R.dimen.signup_popup_padding),
                            0,
                            dimen(R.dimen.menu_signin_image_margin))
                }

                ui.owner.signInWithFacebookButton = ankoView({ RoundedButton(it) }) {
                    // Only this button gets an explicit 13dip text size; the mail button keeps
                    // RoundedButton's own size.
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                    setText(R.string.signin_facebook)
                }.lparams(width = matchParent, height = wrapContent) {
                    setMargins(0, dip(10), 0, dip(10))
                }

                ui.owner.signInWithMailButton = ankoView({ RoundedButton(it) }) {
                    setText(R.string.signin_mail)
                }.lparams(width = matchParent, height = wrapContent) {
                    // In the vertical layout, sibling margins add up, so the gap between the two
                    // buttons is 10dip + 20dip = 30dip.
                    setMargins(0, dip(20), 0, dip(10))
                }
            }
        }
    }
}
