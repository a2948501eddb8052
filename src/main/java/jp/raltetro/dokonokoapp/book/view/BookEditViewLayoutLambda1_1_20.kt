/*
 * Zeroes all four margins in the child's parameters and, beyond those parameters, also sets every
 * padding of the captured layout object to zero.
 */
package jp.raltetro.dokonokoapp.book.view

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout

internal class BookEditViewLayoutLambda1_1_20(
    private val layout: _LinearLayout
): (LinearLayout.LayoutParams) -> Unit  {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.setMargins(0, 0, 0, 0)
        layout.setPadding(0,0,0,0)
    }
}
