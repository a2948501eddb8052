/*
 * Builds the home screen for a visitor who is not signed in: a white scrolling column with an
 * illustration, an account section with sign-up and sign-in buttons, and a second section of three
 * menu cells. loadView first runs createView, which builds the view tree and stores the five
 * tappable views in lateinit fields. Only after that does loadView attach click listeners, and
 * each listener forwards its tap to the matching presenter method. The class keeps no other state,
 * so what a tap does is decided by the presenter alone.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.usecase.home.presenter.HomePresenter
import jp.raltetro.dokonokoapp.view.MenuCellView
import jp.raltetro.dokonokoapp.view.MenuHeaderView
import jp.raltetro.dokonokoapp.view.RoundedButton

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.padding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.support.v4.nestedScrollView

/**
 * Serves as the AnkoComponent that supplies createView and as the HomeViewComponent that supplies
 * loadView; the presenter receives one callback per tappable view.
 */
class VisitorHomeViewComponent(val presenter: HomePresenter) : AnkoComponent<VisitorHomeViewComponent>,
    HomeViewComponent {
    /**
     * These five fields are set only inside createView, so reading any of them before createView
     * has run throws UninitializedPropertyAccessException.
     */
    private lateinit var signupButton: Button
    private lateinit var signinButton: Button
    private lateinit var rulebookCell: View
    private lateinit var qaCell: View
    private lateinit var aboutCell: View

    /**
     * Returns the root NestedScrollView. The also block runs after createView has finished, which
     * guarantees every lateinit field is set before a listener is attached to it; swapping the two
     * steps would fail on the first field access.
     */
    override fun loadView(context: Context) =
        with(context) {
            createView(AnkoContext.create(this, this@VisitorHomeViewComponent)).also {
                signupButton.setOnClickListener { presenter.signupPressed() }
                signinButton.setOnClickListener { presenter.signinPressed() }
                rulebookCell.setOnClickListener { presenter.rulebookPressed() }
                qaCell.setOnClickListener { presenter.qaPressed() }
                aboutCell.setOnClickListener { presenter.aboutPressed() }
            }
        }

    override fun createView(ui: AnkoContext<VisitorHomeViewComponent>): View {
        return with(ui) {
            nestedScrollView {
                backgroundColor = Color.WHITE
                verticalLayout {
                    // The bottom padding comes from a dimension resource and leaves space below
                    // the last menu cell inside the scroll area.
                    bottomPadding = context.dimen(R.dimen.app_bottom_padding)

                    imageView {
                        imageResource = R.drawable.raltetro_touroku_dog_cat
                        padding = context.dip(35)
                    }.lparams {
                        width = wrapContent
                        height = wrapContent
                        gravity = Gravity.CENTER_HORIZONTAL
                    }

                    ankoView({ MenuHeaderView(it) }) {
                        setText(R.string.menu_account)
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                        topMargin = context.dimen(R.dimen.menu_header_vertical_margin)
                        bottomMargin = context.dimen(R.dimen.menu_header_vertical_margin)
                    }

                    textView {
                        // dimen already returns a size converted to pixels, so the PX unit applies
                        // it as is; passing SP or DIP here would scale that value a second time.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
                        gravity = Gravity.CENTER_HORIZONTAL
                        setText(R.string.signup_promotion)
                    }.lparams {
                        width = wrapContent
                        height = wrapContent
                        margin = context.dip(5)
                        gravity = Gravity.CENTER_HORIZONTAL
                    }

                    // ankoView returns the view it creates, so this assignment captures the button
                    // for loadView to wire up; the id lets other code look the view up by resource
                    // id.
                    signupButton = ankoView({ RoundedButton(it) }) {
                        id = R.id.signup_button
                        setText(R.string.signup_title)
                    }.lparams {
                        width = context.dimen(R.dimen.menu_button_width)
                        height = wrapContent
                        gravity = Gravity.CENTER_HORIZONTAL
                        margin = context.dip(5)
                    }

                    textView(R.string.signin_guide) {
                        // This hint uses a fixed size in DIP, which does not follow the user's
                        // font scale, whereas text sized in SP would.
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                        textColor = (Color.GRAY)
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.lparams {
                        width = wrapContent
                        height = wrapContent
                        margin = context.dip(5)
                        gravity = Gravity.CENTER_HORIZONTAL
                    }

                    signinButton = ankoView({ RoundedButton(it) }) {
                        id = R.id.signin_button
                        setText(R.string.signin_title)
                    }.lparams {
                        width = context.dimen(R.dimen.menu_button_width)
                        height = context.dimen(R.dimen.rounded_button_height)
                        gravity = Gravity.CENTER_HORIZONTAL
                        margin = context.dip(5)
                    }

                    ankoView({ MenuHeaderView(it) }) {
                        setText(R.string.menu_other)
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                        topMargin = context.dimen(R.dimen.menu_header_vertical_margin)
                    }

                    // No lparams are given, so each menu cell takes the vertical LinearLayout's
                    // default parameters of matching width and wrapped height.
                    rulebookCell = ankoView({ MenuCellView(it) }) {
                        setText(R.string.rulebook)
                    }

                    qaCell = ankoView({ MenuCellView(it) }) {
                        setText(R.string.q_and_a)
                    }

                    aboutCell = ankoView({ MenuCellView(it) }) {
                        id = R.id.about_button
                        setText(R.string.about_title)
                    }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                }
            }
        }
    }
}
