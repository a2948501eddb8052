/*
 * Draws a book cover image with a smaller icon laid over it, centred along its bottom edge. All
 * sizes are picked once, at construction, from scale. SCALE_MIN selects the _min dimension
 * resources and a 2dp bottom margin, and any other value selects the regular ones and 5dp. setBook
 * and setIcon choose the cover drawable from the book type and load the icon URL. clear() empties
 * both images so the view can be shown again with other content.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.view.URLImageView

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView

class BookCoverIconImageView(context: Context, scale: Int = SCALE_DEFAULT): FrameLayout(context) {
    companion object {
        val SCALE_DEFAULT = 0
        /**
         * The setter is private, so code outside this companion can read the value but cannot
         * reassign it.
         */
        var SCALE_MIN     = 1
            private set
    }
    private lateinit var bookCoverImageView: ImageView // 本表紙
    private lateinit var bookIconImageView: URLImageView

    init {
        var coverW: Int
        var coverH: Int
        var iconS: Int
        var iconBottomMargin: Int

        // Only an exact match with SCALE_MIN gets the small sizes; any other value, such as 2,
        // gets the regular ones.
        if (scale == SCALE_MIN) {
            coverW = context.dimen(R.dimen.book_cover_icon_width_min)
            coverH = context.dimen(R.dimen.book_cover_icon_height_min)
            iconS = context.dimen(R.dimen.book_icon_size_min)
            iconBottomMargin = context.dip(2)
        } else {
            coverW = context.dimen(R.dimen.book_cover_icon_width)
            coverH = context.dimen(R.dimen.book_cover_icon_height)
            iconS = context.dimen(R.dimen.book_icon_size)
            iconBottomMargin = context.dip(5)
        }

        // Added first, so the FrameLayout draws the cover beneath the icon added after it.
        bookCoverImageView = imageView {
            layoutParams = LayoutParams(coverW, coverH)
        }

        bookIconImageView = ankoView({ URLImageView(it) }) {
            // Not clickable, so the icon does not take clicks for itself.
            isClickable = false
            layoutParams = LayoutParams(iconS, iconS).apply { gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                setMargins(0, 0, 0, iconBottomMargin)
            }
        }
    }

    fun setBook(book: Book) {
        this.setIcon(book.type, book.iconUrl)
    }

    fun setImageResource(res: Int) {
        bookCoverImageView.setImageResource(res)
    }
    fun setIcon(bookType: String, iconURL: String?) {
        // The cover drawable is set before the icon is loaded.
        bookCoverImageView.setImageResource(BookType.drawableResource(bookType))
        if (bookType == BookType.TAG) {
            // Only TAG books get a rounded icon; a null iconURL is passed on unchanged.
            bookIconImageView.loadUrlAsRounded(iconURL)
        } else {
            bookIconImageView.loadUrl(iconURL)
        }
    }

    fun clear() {
        // A null bitmap removes the cover image.
        bookCoverImageView.setImageBitmap(null)
        bookIconImageView.clearImage()
    }
}
