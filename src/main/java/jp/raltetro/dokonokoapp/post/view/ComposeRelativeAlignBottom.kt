package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout

// Layout params block used while building PostComposeActivity
internal object ComposeRelativeAlignBottom : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        // Pins the child's bottom edge to the parent's bottom edge.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
    }
}
