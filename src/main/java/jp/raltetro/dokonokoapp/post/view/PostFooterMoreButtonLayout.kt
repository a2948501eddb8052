/*
 * Sets a footer view immediately left of the more button, centred vertically, with the footer
 * button margin as the gap on its right.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dimen

/**
 * フッタ領域のもっと見るボタンの左に配置するレイアウト
 */
internal class PostFooterMoreButtonLayout(private val layout: _RelativeLayout) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(layoutParams: RelativeLayout.LayoutParams) {
        // This right margin is the space between this view and the more button.
        layoutParams.rightMargin = layout.context.dimen(R.dimen.footer_button_margin)
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.post_footer_more_button)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
    }
}
