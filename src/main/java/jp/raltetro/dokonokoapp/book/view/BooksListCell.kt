/*
 * A fixed-height list row that shows one book: a thin color strip on the left, then the book icon,
 * the book name to the icon's right, and a user-name line below the name. The init block builds
 * the child views once and places them with RelativeLayout rules that refer to each other's ids.
 * bindBook fills the views from a Book, and clear resets them to a blank state so a reused cell
 * shows nothing from its previous book.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * 図鑑リストのセル
 */
class BooksListCell(context: Context) : RelativeLayout(context) {

    /**
     * Created in init and filled by bindBook; clear resets them without replacing them.
     */
    private lateinit var colorTagView: View
    private lateinit var bookIconImageView: URLImageView
    private lateinit var bookNameTextView: TextView
    private lateinit var userNameTextView: TextView

    init {
        // ----- 紐タグの色 -----
        colorTagView = view {
            // Ids are set before the next views are built, because their RIGHT_OF and BELOW rules
            // look up these ids.
            id = R.id.book_list_color_tag_view

            // A strip 6dp wide that spans the row's full height, inset 1dp at the top and bottom.
            layoutParams = RelativeLayout.LayoutParams(context.dip(6), matchParent).apply {
                setMargins(0, context.dip(1), 0, context.dip(1))
            }
        }

        // ----- 図鑑アイコン -----
        bookIconImageView = ankoView({ URLImageView(it) }) {
            id = R.id.book_list_book_image_view

            layoutParams = RelativeLayout.LayoutParams(context.dimen(R.dimen.book_list_book_icon_size), context.dimen(R.dimen.book_list_book_icon_size)).apply {
                setMargins(context.dip(8), 0, 0, 0)
                // Places the icon 8dp to the right of the color strip.
                addRule(RelativeLayout.RIGHT_OF, colorTagView.id)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }

        // ----- 図鑑名 -----
        bookNameTextView = textView {
            id = R.id.book_list_book_name_text_view
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            singleLine = true
            ellipsize = TextUtils.TruncateAt.END

            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                setMargins(context.dip(8), context.dip(8), context.dip(8), 0)
                addRule(RelativeLayout.RIGHT_OF, bookIconImageView.id)
                // The name is centered vertically in the row; the user-name line below it is
                // positioned against this view.
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }

        // ----- ユーザ名 -----
        userNameTextView = textView {
            id = R.id.book_list_user_name_text_view
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            singleLine = true
            ellipsize = TextUtils.TruncateAt.END
            // Shows a small user drawable to the left of the text, with a 4dp gap.
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_user_mini, 0, 0, 0)
            compoundDrawablePadding = context.dip(4)
            // Starts hidden; bindBook sets only this view's text, not its visibility.
            visibility = View.GONE

            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                setMargins(context.dip(8), context.dip(2), context.dip(8), 0)
                addRule(RelativeLayout.RIGHT_OF, bookIconImageView.id)
                addRule(RelativeLayout.BELOW, bookNameTextView.id)
            }
        }

        // ---------------

        layoutParams = FrameLayout.LayoutParams(matchParent, context.dimen(R.dimen.book_list_height))

        // Applied after the row's own layout params are set.
        this.addRipple(false)
    }


    /**
     * Fills the row from a book, with every view reusing the instances built in init.
     */
    fun bindBook(book: Book) {
        // ----- 紐タグの色 -----
        colorTagView.backgroundColor = if (book.type == BookType.PET) {
            ContextCompat.getColor(context, R.color.blue)
        } else {
            ContextCompat.getColor(context, R.color.orange)
        }


        // ----- 図鑑アイコン -----
        if (book.type == BookType.TAG) {
            // TAG books load their icon through loadUrlAsRounded; every other type uses loadUrl.
            bookIconImageView.loadUrlAsRounded(book.iconUrl)
        } else {
            bookIconImageView.loadUrl(book.iconUrl)
        }


        // ----- 図鑑名 -----
        bookNameTextView.text = book.name

        // ----- ユーザ名 -----
        userNameTextView.text = book.user?.name
    }


    /**
     * セルをリセット
     */
    fun clear() {
        // White is the neutral strip color between bindings.
        colorTagView.backgroundColor = Color.WHITE

        bookIconImageView.clearImage()

        // Setting the texts to null empties both lines, so a row bound to a book without a user
        // shows no leftover name.
        bookNameTextView.text = null

        userNameTextView.text = null
    }
}
