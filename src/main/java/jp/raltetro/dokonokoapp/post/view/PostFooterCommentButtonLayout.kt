/*
 * Adds RelativeLayout rules that set a footer view against the comment button, vertically centred,
 * reading the margin through the context of the wrapped layout.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dimen

/**
 * フッタ領域のコメントボタンの左に配置するレイアウト
 */
internal class PostFooterCommentButtonLayout(private val layout: _RelativeLayout) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(layoutParams: RelativeLayout.LayoutParams) {
        layoutParams.rightMargin = layout.context.dimen(R.dimen.footer_button_margin)
        // The anchor id must name a sibling in the same RelativeLayout for the rule to take
        // effect.
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.post_footer_comment_button)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
    }
}
