/*
 * Sets right gravity on a FrameLayout child plus 8dp top and right margins; at density 2, the
 * margins become (0, 16, 16, 0) pixels.
 */
package jp.raltetro.dokonokoapp.book.view

import android.view.Gravity
import android.widget.FrameLayout
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.dip

class RightFrameMarginsC(val layout: _FrameLayout) :
    (FrameLayout.LayoutParams) -> Unit {
    override fun invoke(params: FrameLayout.LayoutParams) {
        params.gravity = Gravity.RIGHT
        params.setMargins(0, layout.context.dip(8), layout.context.dip(8), 0)
    }
}
