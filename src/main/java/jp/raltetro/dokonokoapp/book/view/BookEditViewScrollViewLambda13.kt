/*
 * Gives a FrameLayout child sideMargin on the left and right, a 16 dp top margin converted through
 * the captured layout's context, and no bottom margin.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import android.widget.FrameLayout
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.dip

internal class BookEditViewScrollViewLambda13(
    private val layout: _FrameLayout,
    private val sideMargin: Int,
    private val bookEditView: BookEditView,
    context: Context,
    screenW: Int
): (FrameLayout.LayoutParams) -> Unit  {
    override fun invoke(params: FrameLayout.LayoutParams) {
        params.setMargins(sideMargin,
            layout.context.dip(16), sideMargin, 0)
    }
}
