/*
 * Sets up the layout parameters of a RelativeLayout child so that it sits directly under the given
 * title text view, with 8 dip above and below it and no side margins.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip

/**
 * タイトル下レイアウト初期化
 */
internal class TitleBelowInit(private val layout: _RelativeLayout, private val titleTextView: TextView) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        params.setMargins(0, layout.context.dip(8), 0, layout.context.dip(8))
        // The title is matched by its id, so that id must be set before this runs.
        params.addRule(RelativeLayout.BELOW, titleTextView.id)
    }
}
