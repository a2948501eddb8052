/*
 * Gives the same result as CenterLinearMargin16: the child is centred horizontally with a 16dp
 * margin on every side, computed from the owning layout's context.
 */
package jp.raltetro.dokonokoapp.book.view

import android.view.Gravity
import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin

class CenterLinearMargin16B(val layout: _LinearLayout) :
    (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.margin = layout.context.dip(16)
        params.gravity = Gravity.CENTER_HORIZONTAL
    }
}
