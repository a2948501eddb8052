/*
 * On each text change, sets the memorial comment counter to the target's max minus countCodePoints
 * of the new text, then forwards the same text to the presenter, so the counter updates first.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import jp.raltetro.dokonokoapp.api.util.countCodePoints
import jp.raltetro.dokonokoapp.model.validation.Validator

internal class BookEditViewScrollViewLambda12(
    private val sideMargin: Int,
    private val bookEditView: BookEditView,
    context: Context,
    screenW: Int
): (CharSequence) -> Unit  {
    override fun invoke(text: CharSequence) {
        bookEditView.memorialCommentCountTextView.text =
            (Validator.Target.MemorialComment.max - text.toString().countCodePoints()).toString()
        bookEditView.presenter.onEditingMemorialComment(text.toString())
    }
}
