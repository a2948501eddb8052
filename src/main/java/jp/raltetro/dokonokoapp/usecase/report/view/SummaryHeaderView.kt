/*
 * Builds a fixed-height orange header row with a bold white title that fills the width, a 20dp
 * icon at the right edge, and thin separators along the top and bottom. Callers set the title
 * through either setText overload. The header keeps every touch for itself instead of passing it
 * to its children.
 */
package jp.raltetro.dokonokoapp.usecase.report.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class SummaryHeaderView(context: Context) : FrameLayout(context) {
    var bookshelfCode: String? = null

    /**
     * This is assigned inside init while the row is built, so either setText can be called as soon
     * as the constructor returns.
     */
    private lateinit var titleTextView: TextView

    fun setText(resId: Int) {
        titleTextView.textResource = resId
    }

    fun setText(text: String) {
        titleTextView.text = text
    }

    /**
     * Returning true sends every gesture to this view's own handlers, so the title and icon never
     * receive touches and the header acts as one tap target.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    init {
        backgroundColor = ContextCompat.getColor(context, R.color.orange)

        /**
         * 上の線
         */
        view {
            backgroundColor = ContextCompat.getColor(context, R.color.orange)
            layoutParams = FrameLayout.LayoutParams(matchParent, dimen(R.dimen.separator_height))
        }

        linearLayout {
            // A zero width with weight 1 gives the title whatever width the icon leaves. For
            // example, a 360dp header minus 48dp of margins and the 20dp icon leaves 292dp.
            titleTextView = textView {
                textColor = Color.WHITE
                typeface = Typeface.DEFAULT_BOLD
                textSize = 16f
            }.lparams(width = 0, height = wrapContent) {
                weight = 1f
                gravity = Gravity.CENTER_VERTICAL
            }

            imageView(R.drawable.raltetro_report_more) {

            }.lparams(width = dip(20), height = dip(20)) {
                weight = 0f
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            }

            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent).apply {
                rightMargin = dip(24)
                leftMargin = dip(24)
                gravity = Gravity.CENTER_VERTICAL
            }
        }

        /**
         * 下の線
         */
        view {
            backgroundColor = ContextCompat.getColor(context, R.color.orange)
            layoutParams = FrameLayout.LayoutParams(matchParent, dimen(R.dimen.separator_height)).apply {
                gravity = Gravity.BOTTOM
            }
        }

        this.addRipple()
    }

    /**
     * The width the parent allows is kept, but the height is replaced with a fixed dimension, so
     * the header's height does not follow text size or the parent's height spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        setMeasuredDimension(measuredWidth, dimen(R.dimen.bookcenter_header_height))
    }
}
