/*
 * Builds a fixed-height list row with a one-line label, a delete button at the right edge and a
 * separator line along the bottom. Reads and writes of text go straight to the label. A tap on the
 * button calls the listener that setOnDeleteListener stored last, and nothing is called while that
 * listener is null.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class DeletableItemCell(context: Context) : FrameLayout(context) {

    private val itemTextView: TextView
    private val deleteButton: ImageButton

    var text: CharSequence
        get() = itemTextView.text
        set(value) {
            itemTextView.text = value
        }

    private var deleteListener: (() -> Unit)? = null

    fun setOnDeleteListener(l: (() -> Unit)?) {
        deleteListener = l
    }

    init {
        addRipple()
        
        itemTextView = TextView(context).apply { 
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The 64dp right margin keeps the label clear of the button, which with its 8dp
                // margin reaches 40dp in from the right edge. Long text therefore ends in an
                // ellipsis before it reaches the button.
                setMargins(context.dip(16), 0, context.dip(64), 0)
            }
            addView(this)
        }

        deleteButton = ImageButton(context).apply {
            addRipple()
            setOnClickListener { deleteListener?.invoke() }
            layoutParams = FrameLayout.LayoutParams(context.dip(32), context.dip(32)).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
                setMargins(0, 0, context.dip(8), 0)
            }
            setImageResource(R.drawable.raltetro_close)
            addView(this)
        }

        // Added last, so it draws above the other children where they meet the bottom edge.
        View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.separator))
            layoutParams = FrameLayout.LayoutParams(matchParent, context.dimen(R.dimen.separator_height)).apply {
                gravity = Gravity.BOTTOM
            }
            addView(this)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Height is always menu_cell_height, whatever the parent asks for, while the width from
        // super is kept. The children were already measured by super against the parent's own
        // height spec.
        setMeasuredDimension(measuredWidth, context.dimen(R.dimen.menu_cell_height))
    }
}
