package jp.raltetro.dokonokoapp.post.view

import android.support.v7.widget.Toolbar

// Layout params block used while building PostComposeActivity
internal object ComposeToolbarNoOp : (Toolbar.LayoutParams) -> Unit {
    /**
     * Leaves the toolbar child's params exactly as the builder created them.
     */
    override fun invoke(params: Toolbar.LayoutParams) = Unit
}
