/*
 * Pins a FrameLayout child to the right edge, inset 8 dp from the top and from the right, with dp
 * converted through the layout's context.
 */
package jp.raltetro.dokonokoapp.book.view

import android.view.Gravity
import android.widget.FrameLayout
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.dip

internal class BookEditViewLayoutLambda1_1_19_3_3(
    private val layout: _FrameLayout
): (FrameLayout.LayoutParams) -> Unit  {
    override fun invoke(params: FrameLayout.LayoutParams) {
        params.gravity = Gravity.RIGHT
        params.setMargins(0, layout.context.dip(8), layout.context.dip(8), 0)
    }
}
