/*
 * Applies sideMargin to the left and right of a LinearLayout child and sets top and bottom to
 * zero.
 */
package jp.raltetro.dokonokoapp.book.view

import android.widget.LinearLayout

internal class BookEditViewLayoutLambda1_1_14(
    private val sideMargin: Int
): (LinearLayout.LayoutParams) -> Unit  {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.setMargins(sideMargin, 0, sideMargin, 0)
    }
}
