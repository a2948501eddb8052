/*
 * Sets up the layout parameters of a RelativeLayout child so that it is pinned to the parent's
 * bottom-right corner.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.setMargin

/**
 * 右下寄せレイアウト初期化
 */
internal class RootCornerInit(private val layout: _RelativeLayout) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        // setMargin applies 10 dip, in pixels, to every side, so the child keeps that gap from
        // both edges of the corner.
        params.setMargin(layout.context.dip(10))
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
    }
}
