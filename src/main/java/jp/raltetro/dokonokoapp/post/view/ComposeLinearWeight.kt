package jp.raltetro.dokonokoapp.post.view

import android.widget.LinearLayout

// Layout params block used while building PostComposeActivity
internal object ComposeLinearWeight : (LinearLayout.LayoutParams) -> Unit {
    /**
     * Weighted siblings split leftover space in proportion to their weights.
     */
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.weight = 1f
    }
}
