/*
 * Gives a LinearLayout child weight 1 so it shares leftover space, plus a 1 dp right margin sized
 * by the captured layout's density.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

// Layout params block used while building PostComposeActivity
internal class ComposeLinearWeightRightMargin(
    private val layout: _LinearLayout
) : (LinearLayout.LayoutParams) -> Unit {

    override fun invoke(params: LinearLayout.LayoutParams) {
        params.weight = 1f
        params.setMargins(0, 0, layout.context.dip(1), 0)
    }
}
