/*
 * Sets up the layout parameters of a RelativeLayout child so that it sits between the title text
 * view on its left and the activity's place image button on its right, centered vertically, with
 * an 8 dip margin on every side.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.setMargin

/**
 * タイトルと場所ボタンの間のレイアウト初期化
 */
internal class TitleLayoutInit(private val layout: _RelativeLayout, private val titleTextView: TextView, private val activity: PostComposeActivity) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        params.setMargin(layout.context.dip(8))
        // Both anchors are referenced by id, so both need ids set; with a rule on each side, the
        // child's width is limited to the space between the two views.
        params.addRule(RelativeLayout.LEFT_OF, activity.placeImageButton.id)
        params.addRule(RelativeLayout.RIGHT_OF, titleTextView.id)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
    }
}
