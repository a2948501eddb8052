/*
 * Pins a Toolbar child to the right edge with a 16 dp right margin, converted through the captured
 * toolbar's density.
 */
package jp.raltetro.dokonokoapp.post.view

import android.support.v7.widget.Toolbar
import android.view.Gravity
import org.jetbrains.anko.appcompat.v7._Toolbar
import org.jetbrains.anko.dip

// Layout params block used while building PostComposeActivity
internal class ComposeToolbarEndMargin(private val toolbar: _Toolbar)
    : (Toolbar.LayoutParams) -> Unit {

    override fun invoke(params: Toolbar.LayoutParams) {
        params.gravity = Gravity.RIGHT

        // 16 dp becomes 48 px at density 3.
        val horizontalGutter = toolbar.context.dip(16)
        params.setMargins(0, 0, horizontalGutter, 0)
    }
}
