/*
 * Draws the bookshelf list's header row as a vertical LinearLayout. The row holds text at the
 * app's font size with 16dp padding, and below it a 1dp orange line inset 10dp from each side.
 * setText replaces the text in place, so the adapter can reuse the same cell for the header.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.view

class BookshelfHeaderCell(context: Context) : LinearLayout(context) {

    private val textView: TextView

    init {
        orientation = VERTICAL

        textView = textView {
            // dimen returns a pixel size, so the size is set in PX units and is not scaled a
            // second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
            padding = dip(16)
        }
        view {
            backgroundColor = ContextCompat.getColor(context, R.color.orange)
            // The line fills the width, except for 10dp on each side, and is 1dp high.
            layoutParams = LinearLayout.LayoutParams(matchParent, dip(1)).apply {
                setMargins(dip(10), 0, dip(10), 0)
            }
        }
    }

    fun setText(t: String) {
        textView.text = t
    }
}
