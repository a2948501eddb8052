/*
 * Gives left and right margins of sideMargin pixels and a density-scaled 16dp top margin; at
 * density 3 with sideMargin 10, the margins become (10, 48, 10, 0).
 */
package jp.raltetro.dokonokoapp.book.view

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

class SideLinearMarginsTop16A(val layout: _LinearLayout, val sideMargin: Int) :
    (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.setMargins(sideMargin, layout.context.dip(16), sideMargin, 0)
    }
}
