/*
 * Hides the soft keyboard opened from the activity's comment field when a click arrives, then
 * takes focus off that field so it no longer holds the text cursor.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.View
import jp.raltetro.dokonokoapp.view.util.hideKeyboard
import org.jetbrains.anko._RelativeLayout

/**
 * コメント編集キーボード非表示クリックリスナ
 */
internal class CommentHideKeyboardClickListener(private val layout: _RelativeLayout, private val activity: PostComposeActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.commentEditText.hideKeyboard()
        activity.commentEditText.clearFocus()
    }
}
