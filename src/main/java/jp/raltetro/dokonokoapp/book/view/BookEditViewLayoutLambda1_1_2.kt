/*
 * Gives a LinearLayout child only an 8 dp bottom margin, spacing it from whatever follows; dip
 * uses the layout's context for screen density.
 */
package jp.raltetro.dokonokoapp.book.view

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

internal class BookEditViewLayoutLambda1_1_2(
    private val layout: _LinearLayout
): (LinearLayout.LayoutParams) -> Unit  {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.setMargins(0, 0, 0,
            layout.context.dip(8))
    }
}
