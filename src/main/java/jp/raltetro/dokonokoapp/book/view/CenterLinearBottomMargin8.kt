/*
 * Centres a LinearLayout child horizontally with an 8dp bottom margin; setMargins also resets
 * left, top and right to zero, overwriting any earlier values there.
 */
package jp.raltetro.dokonokoapp.book.view

import android.view.Gravity
import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

class CenterLinearBottomMargin8(val layout: _LinearLayout) :
    (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.setMargins(0, 0, 0, layout.context.dip(8))
    }
}
