/*
 * Builds a popup panel that offers sign-up and sign-in, laid out in code with Anko. The
 * constructor first builds the nested Component, which stores the description text view and both
 * buttons in the outer view's lateinit fields. Only after that can it set the description and
 * attach click listeners that forward taps to the presenter. From top to bottom, the layout stacks
 * the description, an image, the sign-up button, a guide line and the sign-in button.
 */
package jp.raltetro.dokonokoapp.account.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.presenter.AccountNavigationPresenter
import jp.raltetro.dokonokoapp.view.RoundedButton
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class EntranceView: FrameLayout {

    /**
     * Assigned through owner inside Component.createView, so these fields are unset until the
     * constructor's addView call has run.
     */
    private lateinit var descriptionText: TextView
    private lateinit var signUpButton: Button
    private lateinit var signInButton: Button

    constructor(context: Context, presenter: AccountNavigationPresenter, description: String) : super(context) {
        // This line must run before the lines below it, because reading a lateinit field before
        // createView assigns it throws UninitializedPropertyAccessException.
        addView(Component().createView(AnkoContext.create(context, this)))
        backgroundColor = ContextCompat.getColor(context, R.color.popup)
        descriptionText.text = description

        // Both buttons only report the tap to the presenter; this view decides nothing about
        // navigation.
        signUpButton.setOnClickListener {
            presenter.signUpPushed()
        }

        signInButton.setOnClickListener {
            presenter.signInPushed()
        }

    }

    class Component: AnkoComponent<EntranceView>{
        override fun createView(ui: AnkoContext<EntranceView>) = with(ui){
            verticalLayout {
                padding = dimen(R.dimen.signup_popup_padding)

                // The widget built here is both added to the layout and stored in the outer view,
                // so the constructor can fill in its text later.
                owner.descriptionText = textView {
                    textColor = Color.BLACK
                    // dimen() already returns pixels, so the size is set in PX units to keep it
                    // from being scaled a second time.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                    gravity = Gravity.CENTER
                }.lparams(width = matchParent, height = wrapContent){
                    setMargins(0, dip(6), 0, 0)
                    gravity = Gravity.CENTER_HORIZONTAL
                }

                imageView {
                    setImageResource(R.drawable.raltetro_touroku_dog)
                }.lparams(width = wrapContent, height = wrapContent){
                    gravity = Gravity.CENTER_HORIZONTAL
                }.lparams(width = wrapContent, height = wrapContent){
                    setMargins(0, dip(38), 0, dip(38))
                    gravity = Gravity.CENTER_HORIZONTAL
                }

                // RoundedButton is not an Anko DSL builder, so it is not added automatically; the
                // next apply adds it to the vertical layout before lparams sets its layout params.
                owner.signUpButton = RoundedButton(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                    setText(R.string.signup_title)
                }.apply {
                    this@verticalLayout.addView(this)
                }.lparams(width = matchParent, height = wrapContent){
                    setMargins(0,0,0, dip(10))
                }

                textView{
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    textColor = Color.GRAY
                    gravity = Gravity.CENTER_HORIZONTAL
                    setText(R.string.signin_guide)
                }.lparams(width = wrapContent, height = wrapContent){
                    margin = dip(5)
                    gravity = Gravity.CENTER_HORIZONTAL
                }

                // No text size is set here, unlike the sign-up button's 13dp, so this button keeps
                // whatever size RoundedButton gives it.
                owner.signInButton = RoundedButton(context).apply {
                    setText(R.string.signin_title)
                }.apply {
                    this@verticalLayout.addView(this)
                }.lparams(width = matchParent, height = wrapContent){
                    setMargins(0,0,0, dip(10))
                }
            }
        }

    }
}
