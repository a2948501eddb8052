/*
 * Builds a menu cell: a frame holding one line of black text, with a thin separator pinned to its
 * bottom edge. The constructor runs the Anko component with this view as its owner. The component
 * stores the TextView it creates, so both setText overloads can write to it afterward.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class ActivityCellView : FrameLayout {
    /**
     * Only assigned inside Component.createView while the constructor runs; both setText overloads
     * depend on that.
     */
    lateinit private var textView: TextView

    constructor(context: Context) : super(context) {
        addRipple()

        val component = Component().createView(AnkoContext.create(context, this))
        this.addView(component)
    }

    /**
     * Set title
     *
     * @param title Title
     */
    fun setText(title: Int) {
        // title is a string resource id, resolved through the view's context.
        textView.text = context.getText(title)
    }

    fun setText(title: String) {
        textView.text = title
    }

    /**
     * Returning true for every event keeps touches from reaching the child views, so they go to
     * this cell's own onTouchEvent instead.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    private class Component : AnkoComponent<ActivityCellView> {
        override fun createView(ui: AnkoContext<ActivityCellView>): View = with(ui) {
            frameLayout {
                ui.owner.textView = textView {
                    textColor = Color.BLACK
                    // The size is given in raw pixels because dimen already returns a pixel value.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
                    setPadding(context.dimen(R.dimen.menu_cell_title_left_margin), context.dip(8),
                            context.dip(8), context.dip(8))
                    gravity = Gravity.CENTER_VERTICAL
                    setOnClickListener { }
                    minHeight = context.dimen(R.dimen.menu_cell_height)
                }.lparams(matchParent, wrapContent)

                view {
                    backgroundColor = ContextCompat.getColor(ui.ctx, R.color.separator)
                }.lparams(matchParent, context.dimen(R.dimen.separator_height)) {
                    // Frame children overlap, so bottom gravity draws the separator across the
                    // text cell's lower edge rather than below it.
                    gravity = Gravity.BOTTOM
                }
            }
        }
    }
}
