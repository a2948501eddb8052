/*
 * Sets a child's gravity to the top of its FrameLayout, replacing any gravity set before.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.Gravity
import android.widget.FrameLayout

internal object PostImageTopLayout: (FrameLayout.LayoutParams) -> Unit {
    override fun invoke(layoutParams: FrameLayout.LayoutParams) {
        layoutParams.gravity = Gravity.TOP
    }
}
