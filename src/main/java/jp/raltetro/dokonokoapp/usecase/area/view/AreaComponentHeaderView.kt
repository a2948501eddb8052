/*
 * Builds a fixed-height header bar in code with Anko, holding a bold centred title and a small
 * arrow on the right. The title comes from a string resource or plain text, and setIsSelectable
 * picks between a tappable look with a ripple and a plain one with the arrow hidden.
 */
package jp.raltetro.dokonokoapp.usecase.area.view

import android.content.Context
import android.graphics.Typeface
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class AreaComponentHeaderView(context: Context) : FrameLayout(context) {

    private lateinit var titleTextView: TextView
    private lateinit var arrowImageView: ImageView

    init {
        backgroundColor = ContextCompat.getColor(context, R.color.headerBackground)
        // Vertical padding is zero because the height is set only in onMeasure.
        setPadding(dip(24), 0, dip(24), 0)

        titleTextView = textView {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent).apply { gravity = Gravity.CENTER_VERTICAL }
        }

        arrowImageView = imageView {
            layoutParams = FrameLayout.LayoutParams(dip(20), dip(20)).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT }
            setImageResource(R.drawable.raltetro_view_more_mini)
        }
    }

    fun setText(@StringRes resId: Int) {
        titleTextView.textResource = resId
    }

    fun setText(text: String) {
        titleTextView.text = text
    }

    fun setIsSelectable(flag: Boolean) {
        // True only adds the ripple and never makes the arrow visible again, so calling false and
        // then true leaves the arrow hidden.
        when (flag) {
            true -> addRipple()
            false -> arrowImageView.visibility = View.INVISIBLE
        }
    }

    // Keeps touches on the header itself instead of its children
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The parent's width is kept, but the height is always the header dimension, whatever the
        // spec or the title's size.
        setMeasuredDimension(measuredWidth, dimen(R.dimen.bookcenter_header_height))
    }
}
