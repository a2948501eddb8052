/*
 * Sets a LinearLayout child's margins: sideMargin on both sides, 16 dp on top converted through
 * the layout's context, and none below.
 */
package jp.raltetro.dokonokoapp.book.view

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

internal class BookEditViewLayoutLambda1_1_10(
    private val layout: _LinearLayout,
    private val sideMargin: Int
): (LinearLayout.LayoutParams) -> Unit  {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.setMargins(sideMargin,
            layout.context.dip(16), sideMargin, 0)
    }
}
