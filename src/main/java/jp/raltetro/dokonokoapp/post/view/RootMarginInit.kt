/*
 * Sets up the layout parameters of a RelativeLayout child with a uniform 10 dip margin and adds no
 * positioning rules, so the child stays at the parent's top-left unless rules added elsewhere move
 * it.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.setMargin

/**
 * マージンレイアウト初期化
 */
internal class RootMarginInit(private val layout: _RelativeLayout) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        params.setMargin(layout.context.dip(10))
    }
}
