/*
 * Text view callback that forwards each invocation to the presenter's onEditAge, using nothing
 * from the text view it receives.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import android.widget.TextView

internal class BookEditViewScrollViewLambda10(
    private val sideMargin: Int,
    private val bookEditView: BookEditView,
    context: Context,
    screenW: Int
): (TextView) -> Unit  {
    override fun invoke(it: TextView) {
        bookEditView.presenter.onEditAge()
    }
}
