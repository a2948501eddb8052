/*
 * Sets up the layout parameters of a RelativeLayout child so that it sits against the parent's
 * right edge and is centered vertically.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.setMargin

/**
 * 右中央寄せレイアウト初期化
 */
internal class EndCenterInit(private val layout: _RelativeLayout) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        // setMargin gives all four sides the same value, here 8 dip converted to pixels.
        params.setMargin(layout.context.dip(8))
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
    }
}
