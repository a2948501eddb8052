package jp.raltetro.dokonokoapp.post.view

import android.widget.FrameLayout

// Layout params block used while building PostComposeActivity
internal object ComposeFrameNoOp : (FrameLayout.LayoutParams) -> Unit {
    /**
     * Leaves the child's params exactly as the builder created them.
     */
    override fun invoke(params: FrameLayout.LayoutParams) = Unit
}
