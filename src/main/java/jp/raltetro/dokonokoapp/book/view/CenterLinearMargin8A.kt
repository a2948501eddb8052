/*
 * Centres a LinearLayout child horizontally and applies an 8dp margin to all four sides; gravity
 * and margins are separate fields, so their order here has no effect.
 */
package jp.raltetro.dokonokoapp.book.view

import android.view.Gravity
import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin

class CenterLinearMargin8A(val layout: _LinearLayout) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.margin = layout.context.dip(8)
    }
}
