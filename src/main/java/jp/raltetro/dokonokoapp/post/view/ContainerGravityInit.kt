/*
 * Sets up the layout parameters of a LinearLayout child so that it is centered horizontally, with
 * no side margins.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.Gravity
import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

/**
 * 水平中央寄せレイアウト初期化
 */
internal class ContainerGravityInit(private val layout: _LinearLayout) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // Top and bottom each get 80 dip, converted to pixels using the parent layout's screen
            // density.
            setMargins(0, layout.context.dip(80), 0, layout.context.dip(80))
        }
    }
}
