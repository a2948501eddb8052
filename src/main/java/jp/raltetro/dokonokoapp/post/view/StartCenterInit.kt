/*
 * Sets up the layout parameters of a RelativeLayout child so that it sits against the parent's
 * left edge and is centered vertically.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.setMargin

/**
 * 左中央寄せレイアウト初期化
 */
internal class StartCenterInit(private val layout: _RelativeLayout) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        // setMargin gives every side the same value, here 8 dip converted to pixels.
        params.setMargin(layout.context.dip(8))
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
    }
}
