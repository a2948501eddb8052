/*
 * Puts a footer view on the line beneath the user name text, separated by the
 * footer_user_name_bottom_margin resource converted to pixels.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dimen

/**
 * フッタ領域のユーザー名表示フィールドの下に配置するレイアウト
 */
internal class PostFooterUserNameLayout(private val layout: _RelativeLayout) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(layoutParams: RelativeLayout.LayoutParams) {
        layoutParams.topMargin = layout.context.dimen(R.dimen.footer_user_name_bottom_margin)
        // No horizontal rule is added, so the view starts at the parent's left edge.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.post_footer_user_text_view)
    }
}
