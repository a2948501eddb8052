/*
 * Click handler that hides the soft keyboard via the captured button before calling the
 * presenter's onPreview; the clicked view argument itself is not used.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import android.view.View
import jp.raltetro.dokonokoapp.view.RoundedButton
import jp.raltetro.dokonokoapp.view.util.hideKeyboard

internal class BookEditViewScrollViewLambda22(
    private val button: RoundedButton,
    private val bookEditView: BookEditView,
    context: Context,
    screenW: Int
): View.OnClickListener  {
    override fun onClick(v: View?) {
        button.hideKeyboard()
        bookEditView.presenter.onPreview()
    }
}
