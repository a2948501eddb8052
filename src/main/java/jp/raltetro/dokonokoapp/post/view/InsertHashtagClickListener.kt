/*
 * Handles clicks that insert a "#" character into the activity's comment field at the cursor.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.View
import jp.raltetro.dokonokoapp.view.EditTextWithSelectionListener
import org.jetbrains.anko._RelativeLayout

/**
 * ハッシュタグ挿入クリックリスナ
 */
internal class InsertHashtagClickListener(private val layout: _RelativeLayout, private val activity: PostComposeActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        (activity.commentEditText as EditTextWithSelectionListener).apply {
            // Inserting at selectionStart places the character in front of any selected text
            // instead of replacing it; the cast requires commentEditText to be an
            // EditTextWithSelectionListener.
            text.insert(selectionStart, "#")
        }
    }
}
