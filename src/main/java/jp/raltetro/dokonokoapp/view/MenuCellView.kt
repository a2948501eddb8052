/*
 * Builds one fixed-height menu row. A nested Anko component creates a frame holding a left-padded
 * black text line and a thin separator strip aligned to the bottom. The init block attaches that
 * frame to this view. The component also writes the text view back into this object's field, so
 * both setText overloads only work once init has finished.
 */
package jp.raltetro.dokonokoapp.view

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
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view

/**
 * メニュー内の選択肢の項目．フォントサイズ以外をべたがきなのでテーマで切り替え可能にしたい．
 */
class MenuCellView(context: Context) : FrameLayout(context) {
    /**
     * Assigned from inside Component.createView through ui.owner, not by this class directly.
     */
    private lateinit var textView: TextView

    private class Component : AnkoComponent<MenuCellView> {
        override fun createView(ui: AnkoContext<MenuCellView>): View = with(ui) {
            frameLayout {
                // ui.owner is the MenuCellView passed to AnkoContext.create in init, so this
                // stores the label in the outer view's field.
                ui.owner.textView = textView {
                    textColor = Color.BLACK
                    // dimen yields pixels, so COMPLEX_UNIT_PX keeps the size from being scaled a
                    // second time.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                    setPadding(dimen(R.dimen.menu_cell_title_left_margin), 0, 0, 0)
                    gravity = Gravity.CENTER_VERTICAL
                    setOnClickListener { }
                }.lparams(matchParent, dimen(R.dimen.menu_cell_height)) {}

                view {
                    backgroundColor = ContextCompat.getColor(ui.ctx, R.color.separator)
                }.lparams(matchParent, dimen(R.dimen.separator_height)) {
                    // Frame children overlap, so the separator is drawn over the bottom edge of
                    // the text row.
                    gravity = Gravity.BOTTOM
                }
            }
        }
    }

    init {
        this.addRipple()
        addView(Component().createView(AnkoContext.create(context, this)))
    }

    /**
     * title is a string resource id, resolved through the view's context.
     */
    fun setText(title: Int) {
        textView.text = context.getText(title)
    }

    fun setText(title: String) {
        textView.text = title
    }

    /**
     * Returning true routes every touch to this view itself, so its children never receive touch
     * events.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = true

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Keeps the width from the normal measure but forces the height to menu_cell_height
        // pixels, whatever the parent's spec asked for.
        setMeasuredDimension(measuredWidth, context.dimen(R.dimen.menu_cell_height))
    }
}
