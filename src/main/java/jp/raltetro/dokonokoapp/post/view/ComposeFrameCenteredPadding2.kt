/*
 * Centers a FrameLayout child on both axes and, as a side effect of each call, sets 12 dp padding
 * on the captured parent layout.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.Gravity
import android.widget.FrameLayout
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding

// Layout params block used while building PostComposeActivity
internal class ComposeFrameCenteredPadding2(private val layout: _FrameLayout)
    : (FrameLayout.LayoutParams) -> Unit {

    override fun invoke(params: FrameLayout.LayoutParams) {
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        // The padding lands on the parent layout, not on the params, so repeated calls simply set
        // the same value again.
        layout.padding = layout.context.dip(12)
    }
}
