/*
 * A two-row labelled field: a small blue title on top and a value view under it. The value view is
 * an EditText when built with editable = true, and a plain TextView otherwise. The constructor
 * builds both children and pins the value below the title through a RelativeLayout BELOW rule.
 * That rule needs the title's id, so the id is set before the value's layout params are made. The
 * setters and listeners all forward to one of the two children, mostly the value view, and
 * toString reads the value's current text.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.addRipple
import jp.raltetro.dokonokoapp.view.util.disablePasteboard
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

/**
 * The editable flag is fixed at construction; setIsEditable later changes only focusability and
 * never swaps the value view's class.
 */
class KeyValueTextView(context: Context, editable: Boolean = false) : RelativeLayout(context) {

    private lateinit var titleTextView: TextView
    private lateinit var valueTextView: TextView

    init {
        padding = dip(8)
        titleTextView = TextView(context).apply {
            id = R.id.title_text_view
            textColor = ContextCompat.getColor(context, R.color.blue)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font_min).toFloat())
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        }
        addView(titleTextView)
        // Both branches use the same font size and margins (8dp above, 4dp below); only the
        // non-editable TextView gets addRipple(false).
        valueTextView = if (editable) {
            EditText(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
                layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                    setMargins(0, context.dip(8), 0, context.dip(4))
                    addRule(BELOW, titleTextView.id)
                }
            }
        } else {
            TextView(context).apply {
                this.addRipple(false)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
                layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                    setMargins(0, context.dip(8), 0, context.dip(4))
                    addRule(BELOW, titleTextView.id)
                }
            }
        }
        addView(valueTextView)
    }

    /**
     * Returns the displayed value, so a string template such as "$cell" yields the field's content
     * rather than a view description.
     */
    override fun toString(): String = valueTextView.text.toString()

    fun setTitle(txt: CharSequence?) {
        titleTextView.text = txt
    }

    fun setValue(txt: CharSequence?) {
        valueTextView.text = txt
    }

    fun setPlaceholder(txt: CharSequence?) {
        valueTextView.hint = txt
    }

    fun setIsSingleLine(flag: Boolean) {
        valueTextView.singleLine = flag
    }

    /**
     * False removes focusability so the text can't be typed into, then calls disablePasteboard;
     * true only sets focusable and makes no call to reverse disablePasteboard.
     */
    fun setIsEditable(flag: Boolean) {
        valueTextView.isFocusable = flag
        if (!flag) {
            valueTextView.disablePasteboard()
        }
    }

    fun setEllipsize(value: TextUtils.TruncateAt) {
        valueTextView.ellipsize = value
    }

    /**
     * Each call adds another TextWatcher rather than replacing one, so repeated calls stack
     * listeners; only afterTextChanged reports, passing the whole current text as a String.
     */
    fun setOnTextChangeListener(listener: (text: CharSequence) -> Unit) {
        valueTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                listener(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * The cast holds because this listener is registered only on valueTextView, which is a
     * TextView in both constructor branches, since EditText extends TextView.
     */
    fun setOnClickListener(listener: (v: TextView) -> Unit) {
        valueTextView.setOnClickListener { v -> listener(v as TextView) }
    }

    /** A listener given as View.OnClickListener goes to the value view instead of the cell itself. */
    override fun setOnClickListener(listener: OnClickListener?) = valueTextView.setOnClickListener(listener)

    /**
     * Uses TextView's built-in error display on the value view, not on the title.
     */
    fun setError(error: CharSequence) {
        valueTextView.error = error
    }

    interface OnTextChangeListener {
        fun onTextChange(text: CharSequence)
    }
}
