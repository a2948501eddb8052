/*
 * FrameLayout parameter callback that sets sideMargin on the left and right of the child and
 * resets the top and bottom margins to zero.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import android.widget.FrameLayout

internal class BookEditViewScrollViewLambda11(
    private val sideMargin: Int,
    private val bookEditView: BookEditView,
    context: Context,
    screenW: Int
): (FrameLayout.LayoutParams) -> Unit  {
    override fun invoke(params: FrameLayout.LayoutParams) {
        params.setMargins(sideMargin, 0, sideMargin, 0)
    }
}
