/*
 * Params callback that pins a FrameLayout child to the bottom centre with an 8dp bottom margin,
 * zeroing the other sides; at density 2, dip(8) gives 16px.
 */
package jp.raltetro.dokonokoapp.book.view

import android.view.Gravity
import android.widget.FrameLayout
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.dip

class BottomFrameMargins(val layout: _FrameLayout) : (FrameLayout.LayoutParams) -> Unit {
    override fun invoke(params: FrameLayout.LayoutParams) {
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        params.setMargins(0, 0, 0, layout.context.dip(8))
    }
}
