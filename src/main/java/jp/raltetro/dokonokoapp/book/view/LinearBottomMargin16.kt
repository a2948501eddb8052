/*
 * Sets a 16dp bottom margin on a LinearLayout child and zeroes the other three margins, leaving
 * gravity untouched.
 */
package jp.raltetro.dokonokoapp.book.view

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

class LinearBottomMargin16(val layout: _LinearLayout) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.setMargins(0, 0, 0, layout.context.dip(16))
    }

}
