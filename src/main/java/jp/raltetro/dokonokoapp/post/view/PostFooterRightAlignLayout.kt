/*
 * Pins a footer view to the parent's right edge, vertically centred; needing no context, it is one
 * shared object.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout

/**
 * 親の右端・垂直方向中央に配置するレイアウト
 */
internal object PostFooterRightAlignLayout: (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(layoutParams: RelativeLayout.LayoutParams) {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
    }
}
