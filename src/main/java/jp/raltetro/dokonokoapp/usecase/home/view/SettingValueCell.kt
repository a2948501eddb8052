/*
 * A settings row showing a black title with a gray, one-line value under it, with a ripple and a
 * thin separator along the bottom edge. The init block builds the views once and keeps both text
 * views in fields, so the setters change only the text. Because the cell intercepts every touch,
 * taps on either label reach the cell's own click handling.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.content.Context
import android.graphics.Color
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.*

class SettingValueCell(context: Context) : FrameLayout(context) {

    private lateinit var titleTextView: TextView
    private lateinit var valueTextView: TextView

    // Children are added in order, so the separator view is drawn above the padded text block
    // where the two overlap at the bottom.
    init {
        this.addRipple()

        relativeLayout {
            padding = dip(16)
            // The fixed id is needed because the value label is placed with a BELOW rule that
            // refers to this id, and RelativeLayout can only resolve rules through ids.
            titleTextView = textView {
                id = R.id.title_text_view
                textColor = Color.BLACK
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
            }
            valueTextView = textView {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                textColor = Color.GRAY
                // A long value stays on one line and ends in an ellipsis, so the cell's height
                // stays that of two text lines.
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
                layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                    setMargins(0, dip(4), 0, 0)
                    addRule(RelativeLayout.BELOW, titleTextView.id)
                }
            }
            layoutParams = LayoutParams(matchParent, wrapContent)
        }

        view {
            setBackgroundColor(ContextCompat.getColor(context, R.color.separator))
            // The height comes from a dimension resource, and bottom gravity pins the line to the
            // cell's lower edge at any cell height.
            layoutParams = LayoutParams(matchParent, dimen(R.dimen.separator_height)).apply {
                gravity = Gravity.BOTTOM
            }
        }
    }

    // Intercept every touch so the cell itself handles it instead of its children.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    // Loads the string from a resource id, while the overload below takes text that may be null.
    fun setTitle(@StringRes res: Int) {
        titleTextView.textResource = res
    }

    fun setTitle(txt: CharSequence?) {
        titleTextView.text = txt
    }

    fun setValue(txt: CharSequence?) {
        valueTextView.text = txt
    }
}
