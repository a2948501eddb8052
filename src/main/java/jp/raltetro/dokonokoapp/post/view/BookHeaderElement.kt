/*
 * Builds a horizontal row in code with Anko: a book icon followed by a black text label, with both
 * centered vertically in the row. The image and text views get IDs so that other code can look
 * them up.
 */
package jp.raltetro.dokonokoapp.post.view

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dimen
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class BookHeaderElement : AnkoComponent<Unit> {
    override fun createView(ui: AnkoContext<Unit>): ViewGroup = with(ui) {
        linearLayout {
            addRipple()
            // The icon is square because its width and height both come from the same dimension
            // resource.
            imageView(R.drawable.raltetro_tab_books) {
                id = R.id.book_header_image_view
            }.lparams(
                dimen(R.dimen.book_header_image_size),
                dimen(R.dimen.book_header_image_size)
            ) {
                gravity = Gravity.CENTER
            }

            textView {
                id = R.id.book_header_text_view
                textColor = Color.BLACK
                // Dimension resources are already in pixels
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.book_header_font_size).toFloat())
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.CENTER
                // The margin goes on the text's left side, so it sets the gap between the icon and
                // the label.
                leftMargin = dimen(R.dimen.book_header_margin_text)
            }
        }
    }
}
