/*
 * Sets up the layout parameters of a LinearLayout child with a top margin of 1 dip and zero
 * margins on the other three sides, leaving a thin gap above it.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

/**
 * 上マージンレイアウト初期化
 */
internal class LinearSeparatorMarginInit(private val layout: _LinearLayout) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.setMargins(0, layout.context.dip(1), 0, 0)
    }
}
