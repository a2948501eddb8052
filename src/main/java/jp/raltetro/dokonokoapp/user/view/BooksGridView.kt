/*
 * Builds a grid of book cover icons, three per row, stacked vertically inside this LinearLayout.
 * setBooks rebuilds every child on each call: book icons come first, followed by any extra views.
 * Only the book icons get click handlers, and the registered listener receives the index of the
 * book in the given list.
 */
package jp.raltetro.dokonokoapp.user.view

import android.content.Context
import android.widget.LinearLayout

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.view.BookCoverIconView
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.view.util.ScreenInfo

import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class BooksGridView(context: Context) : LinearLayout(context) {
    private var clickListener: ((Int) -> Unit)? = null
    var textGravity: Int? = null

    init {
        orientation = LinearLayout.VERTICAL
    }

    fun setOnBookClickListener(listener: (Int) -> Unit) {
        clickListener = listener
    }

    fun setBooks(books: List<Book>, extras: List<BookCoverIconView>? = null) {
        removeAllViews()
        val numberPerRow = 3
        // Centres each icon in a third of the screen width using integer maths; for example, width
        // 1080 and icon width 300 give (360 - 300) / 2 = 30 on each side.
        val margin = (ScreenInfo.width / numberPerRow - dimen(R.dimen.book_cover_icon_width)) / 2
        var row: LinearLayout? = null
        val booksCount = books.count()
        ((books.map {
            BookCoverIconView(context, BookCoverIconView.STYLE_TITLE).apply {
                textGravity?.let {
                    setTextGravity(it)
                }
                setBook(it)
            }
        }) + (extras ?: emptyList<BookCoverIconView>())).forEachIndexed { i, it ->
            when {
                // A new row starts at i = 0, 3, 6 and so on; five books plus one extra give two
                // full rows.
                i % numberPerRow == 0 -> {
                    row = LinearLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                    }
                    addView(row)
                }
            }
            // Only book covers are clickable; extra views come after them
            if (i < booksCount) {
                it.setOnClickListener {
                    // i is a position in the books list, because extras only follow the books.
                    clickListener?.invoke(i)
                }
            }
            // row is never null here, because i = 0 always creates the first row.
            row!!.addView(it, LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                setMargins(margin, context.dip(8), margin, 0)
            })
        }
    }
}
