/*
 * Sets up the layout parameters of a RelativeLayout child so that it sits to the right of the
 * activity's media image view, with 10 dip margins on the top, right and bottom and none on the
 * left.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip

/**
 * メディア画像右側レイアウト初期化
 */
internal class MediaImageLayoutInit(private val layout: _RelativeLayout, private val activity: PostComposeActivity) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        params.setMargins(0, layout.context.dip(10), layout.context.dip(10), layout.context.dip(10))
        // The rule points to the image by its id, so that view's id must already be set.
        params.addRule(RelativeLayout.RIGHT_OF, activity.mediaImageView.id)
    }
}
