/*
 * Listens to layout passes and shows the activity's input toolbar while the layout is much shorter
 * than its root view; otherwise it hides the toolbar and the tag suggestions.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.View
import android.view.ViewTreeObserver
import jp.raltetro.dokonokoapp.view.util.toPixel
import org.jetbrains.anko._RelativeLayout

/**
 * 入力ツールバー表示・非表示レイアウトリスナ
 */
internal class ToolbarVisibilityLayoutListener(private val layout: _RelativeLayout, private val activity: PostComposeActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // ルートビューとの高さの差が大きいとき（キーボード表示中）のみ表示する
        val heightDifference = layout.rootView.height - layout.height
        // 200.toPixel() is the threshold, so with a 1920 px root and a 1200 px layout, the 720 px
        // difference shows the toolbar whenever the threshold is below 720.
        if (200.toPixel() < heightDifference) {
            activity.inputToolbar.visibility = View.VISIBLE
        } else {
            activity.inputToolbar.visibility = View.GONE
            // Suggestions are hidden only on this branch, so showing the toolbar leaves them as
            // they were.
            activity.setTagSuggestionsHidden(true)
        }
    }
}
