/*
 * Sets up the layout parameters of a RelativeLayout child with 10 dip margins on its left and top
 * and zero on its right and bottom.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip

/**
 * タイトルテキストレイアウト初期化
 */
internal class SubtitleMarginInit(private val layout: _RelativeLayout) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        params.setMargins(layout.context.dip(10), layout.context.dip(10), 0, 0)
    }
}
