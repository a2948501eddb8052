/*
 * Draws a clickable header bar for the book center. It has orange separator lines at the top and
 * bottom, a bold title that takes the spare width, and a small arrow at the right. The whole bar
 * acts as one touch target, because child views never receive touches and the ripple is added to
 * the frame itself. Its height is forced to a dimension resource, whatever the children need.
 * Callers set the title through either setText overload after construction.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.view

import android.content.Context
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
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * 图书管总览视图
 */
class BookCenterHeaderView(context: Context) : FrameLayout(context) {

    /**
     * 书架编号
     */
    var bookshelfCode: String? = null

    /**
     * Assigned inside init by the textView builder, so both setText overloads are usable once the
     * constructor returns.
     */
    private lateinit var titleTextView: TextView

    init {

        // 上侧分隔线
        view {
            backgroundColor = ContextCompat.getColor(context, R.color.orange)
            layoutParams = FrameLayout.LayoutParams(matchParent, dimen(R.dimen.separator_height))
        }

        // 中央布局
        linearLayout {

            // 图书管标题标签
            titleTextView = textView {
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                textColor = ContextCompat.getColor(context, R.color.thickOrange)
            }.lparams(width = 0, height = wrapContent) {
                gravity = Gravity.CENTER_VERTICAL
                // Width 0 with weight 1 lets the title take all the width left over after the 20dp
                // arrow, which pushes the arrow to the right end.
                weight = 1f
            }

            // 右箭头
            imageView {
                imageResource = R.drawable.raltetro_bookcenter_header_arrow
            }.lparams(dip(20), dip(20)) {
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                weight = 0f
            }

            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent).apply {
                setMargins(dip(24), 0, dip(24), 0)
                gravity = Gravity.CENTER_VERTICAL
            }
        }

        // 底侧分隔线
        view {
            backgroundColor = ContextCompat.getColor(context, R.color.orange)
            layoutParams = FrameLayout.LayoutParams(matchParent, dimen(R.dimen.separator_height)).apply {
                gravity = Gravity.BOTTOM
            }
        }

        // 水波纹点击效果
        addRipple()
    }

    fun setText(resId: Int) {
        titleTextView.textResource = resId
    }

    fun setText(text: String) {
        titleTextView.text = text
    }

    // 拦截所有触摸事件，由整个视图响应点击
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Keeps the width from normal measuring but replaces the height with
        // bookcenter_header_height, so content taller than that does not grow the bar.
        this.setMeasuredDimension(measuredWidth, dimen(R.dimen.bookcenter_header_height))
    }
}
