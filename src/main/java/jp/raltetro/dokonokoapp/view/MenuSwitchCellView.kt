/*
 * Builds one fixed-height menu row with a label that takes the free width, a switch on the right
 * and a thin separator along the bottom edge. The private Anko Component builds the view tree and
 * stores the label and switch in the owner's lateinit fields, so the init block must run
 * createView before any setter or isChecked touches them. The public methods pass straight through
 * to those two views. onMeasure then pins the row's height to menu_cell_height.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.addRipple

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class MenuSwitchCellView(context: Context) : FrameLayout(context) {

    private class Component : AnkoComponent<MenuSwitchCellView> {
        override fun createView(ui: AnkoContext<MenuSwitchCellView>): View = with(ui) {
            frameLayout {
                linearLayout {
                    // ui.owner is this cell, because init passes `this` to AnkoContext.create, so
                    // these assignments fill the private fields below.
                    ui.owner.textView = textView {
                        textColor = Color.BLACK
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        setPadding(dimen(R.dimen.menu_cell_title_left_margin), 0, 0, 0)
                        compoundDrawablePadding = dip(4)
                        gravity = Gravity.CENTER_VERTICAL
                        // makes the label clickable so it consumes taps
                        setOnClickListener { }
                    }.lparams(width = 0, height = dimen(R.dimen.menu_cell_height)) {
                        // A width of 0 with weight 1 lets the label take whatever width the switch
                        // and its 8dp end margin leave.
                        weight = 1f
                    }
                    ui.owner.switch = switch {
                    }.lparams(width = wrapContent, height = wrapContent) {
                        gravity = Gravity.CENTER_VERTICAL
                        setMargins(0, 0, dip(8), 0)
                    }
                }.lparams(width = matchParent, height = matchParent)

                // The separator is added after the row, so it draws on top of the row's bottom
                // pixels, not below them.
                view {
                    backgroundColor = ContextCompat.getColor(ui.ctx, R.color.separator)
                }.lparams(width = matchParent, height = dimen(R.dimen.separator_height)) {
                    gravity = Gravity.BOTTOM
                }
            }
        }
    }

    /**
     * Assigned only inside Component.createView, so reading it before init finishes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var textView: TextView
    private lateinit var switch: Switch

    init {
        this.addRipple()
        addView(Component().createView(AnkoContext.create(context, this)))
    }

    /**
     * This treats title as a string resource id; an id with no matching resource makes getText
     * throw Resources.NotFoundException.
     */
    fun setText(title: Int) {
        textView.text = context.getText(title)
    }

    fun setText(title: String) {
        textView.text = title
    }

    fun setTextColor(color: Int) {
        textView.textColor = color
    }

    /**
     * The drawable goes on the left at its intrinsic size, and any top, right or bottom drawables
     * are cleared. Passing 0 removes the left one, and the text stays 4dp away from the drawable.
     */
    fun setTextDrawable(resId: Int) {
        textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
    }

    /**
     * If this changes the state, the listener from setOnCheckListener fires just as it would for a
     * user tap.
     */
    fun setCheck(isOn: Boolean) {
        switch.isChecked = isOn
    }

    fun isChecked() = switch.isChecked

    /**
     * This replaces any earlier listener, and the callback gets only the new checked state.
     */
    fun setOnCheckListener(l: (Boolean) -> Unit) {
        switch.setOnCheckedChangeListener { _, b -> l(b) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The width comes from super, but the height ignores heightMeasureSpec and is always the
        // dimension. The children were already measured against the parent's spec.
        setMeasuredDimension(measuredWidth, context.dimen(R.dimen.menu_cell_height))
    }
}
