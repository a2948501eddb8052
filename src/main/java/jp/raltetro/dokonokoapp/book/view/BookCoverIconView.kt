/*
 * Builds a book cover tile from a cover image, a one-line title and an owner line with a user
 * icon, plus a check mark drawn over the cover. Everything sits in a RelativeLayout whose BELOW
 * rules stack title under image and owner under title through their view ids. Callers fill the
 * tile with setBook, or with setImageResource and setTitle, and toggle the check with
 * setCheckVisible.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class BookCoverIconView(context: Context, style: Int) : FrameLayout(context) {

    private lateinit var bookIconView: BookCoverIconImageView
    private lateinit var titleTextView: TextView
    /**
     * Nullable although init always assigns it, so every access goes through a safe call.
     */
    private var ownerTextView: TextView? = null
    private lateinit var checkImageView: ImageView


    init {
        this.addRipple()
        relativeLayout {
            // The id is set before the title is added because the title's BELOW rule refers to it.
            bookIconView = BookCoverIconImageView(context)
            bookIconView.id = R.id.bookcover_image_view
            addView(bookIconView)

            // Ends with an ellipsis at its end rather than wrapping, and is as wide as the cover.
            titleTextView = textView {
                id = R.id.bookcover_name_text_ivew
                setTextSize(COMPLEX_UNIT_PX, dimen(R.dimen.book_cover_name_font).toFloat())
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
                setPadding(dip(8), 0, 0, 0)
                layoutParams = RelativeLayout.LayoutParams(dimen(R.dimen.book_cover_icon_width), dimen(R.dimen.book_cover_name_height)).apply {
                    addRule(RelativeLayout.BELOW, R.id.bookcover_image_view)
                    setMargins(0, dip(10), 0, 0)
                }
            }
            // Starts INVISIBLE rather than GONE, so the tile keeps its height before setBook shows
            // an owner.
            ownerTextView = textView {
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_user_mini, 0, 0, 0)
                compoundDrawablePadding = dip(2)
                setTextSize(COMPLEX_UNIT_PX,
                    dimen(R.dimen.book_cover_owner_font).toFloat()
                )
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
                setPadding(dip(8), 0, 0, 0)
                visibility = INVISIBLE
                layoutParams = RelativeLayout.LayoutParams(dimen(R.dimen.book_cover_icon_width), dimen(R.dimen.book_cover_owner_height)).apply {
                    addRule(RelativeLayout.BELOW, R.id.bookcover_name_text_ivew)
                }
            }
            checkImageView = imageView {
                visibility = INVISIBLE
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    // Puts the check near the cover's top right: at density 2 with a 100px cover
                    // width, the left margin is 100 - 40 = 60px and the top margin is 32px.
                    setMargins(dimen(R.dimen.book_cover_icon_width) - dip(20), dip(16), 0, 0)
                }
                setImageResource(R.drawable.raltetro_post_compose_book_check)
            }
        }
    }

    /**
     * Shows the owner line only when the book has a user; otherwise it is hidden but still takes
     * space, so tiles line up.
     */
    fun setBook(book: Book) {
        bookIconView.setBook(book)
        titleTextView.text = book.name
        if (book.user != null) {
            ownerTextView?.visibility = View.VISIBLE
            ownerTextView?.text = book.user?.name
        } else {
            ownerTextView?.visibility = INVISIBLE
        }
    }

    fun setImageResource(res: Int) {
        bookIconView.setImageResource(res)
    }

    fun setTitle(title: CharSequence) {
        titleTextView.text = title
    }

    /**
     * Centered titles lose all padding so the text is truly centered. Any other gravity restores
     * the 8dp left padding that init sets.
     */
    fun setTextGravity(gravity: Int) {
        titleTextView.gravity = gravity
        if (gravity == Gravity.CENTER_HORIZONTAL) {
            titleTextView.padding = 0
        } else {
            titleTextView.setPadding(titleTextView.context.dip(8), 0, 0, 0)
        }
    }

    fun setCheckVisible(visible: Boolean) {

        if (visible) {
            checkImageView.visibility = View.VISIBLE
        } else {
            checkImageView.visibility = INVISIBLE
        }

    }

    companion object {

        val STYLE_TITLE = 1

        val STYLE_TITLE_AND_OWNER = 2
    }
}
