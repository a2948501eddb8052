/*
 * Positions a footer view in the row under the user name text, just right of the date text, using
 * two RelativeLayout anchors plus margins.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dimen

/**
 * フッタ領域の日付フィールドの右に配置するレイアウト
 */
internal class PostFooterDateLayout(private val layout: _RelativeLayout) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(layoutParams: RelativeLayout.LayoutParams) {
        layoutParams.topMargin = layout.context.dimen(R.dimen.footer_user_name_bottom_margin)
        // The BELOW rule picks the view's row and the RIGHT_OF rule its column, so both are
        // needed.
        layoutParams.leftMargin = layout.context.dimen(R.dimen.footer_date_like_margin)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.post_footer_user_text_view)
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.post_footer_date_text_view)
    }
}
