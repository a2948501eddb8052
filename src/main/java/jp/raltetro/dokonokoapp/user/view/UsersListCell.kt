/*
 * Builds a fixed-height list row in code, with an avatar at the left, a name line, and one line of
 * book names below it. bindUser fills the row from a User and rebuilds the name's layout, while
 * clear empties the views and restores the avatar placeholder so the row can show another user.
 * The text views position themselves against the icon and each other by view id, so each view must
 * be initialized before a later one references its id.
 */
package jp.raltetro.dokonokoapp.user.view

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class UsersListCell(context: Context): RelativeLayout(context) {

    //region variables

    private val strings = Resource

    /**
     * Icon width and height both come from the book-list icon size resource, and the placeholder
     * shows until loadUrl supplies an image.
     */
    private val iconImageView: URLImageView = ankoView({ URLImageView(it) }) {
        id = R.id.user_list_icon_image_view
        setPlaceholder(R.drawable.raltetro_user_avatar_placeholder_mini)
        layoutParams = RelativeLayout.LayoutParams(
                context.dimen(R.dimen.book_list_book_icon_size),
                context.dimen(R.dimen.book_list_book_icon_size)
        ).apply { setMargins(context.dip(8), 0, 0, 0); addRule(RelativeLayout.CENTER_VERTICAL) }
    }

    private val nameTextView: TextView = textView() {
        id = R.id.user_list_name_text_view
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        singleLine = true
        ellipsize = TextUtils.TruncateAt.END
        layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            setMargins(context.dip(8), context.dip(8), context.dip(8), 0)
            addRule(RelativeLayout.RIGHT_OF, iconImageView.id)
        }
    }

    /**
     * Sits right of the icon and below the name, so nameTextView must already be initialized for
     * its id to be valid here.
     */
    private val booksTextView: TextView = textView() {
        id = R.id.user_list_books_text_view
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        singleLine = true
        ellipsize = TextUtils.TruncateAt.END
        layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            setMargins(context.dip(8), context.dip(2), context.dip(8), 0)
            addRule(RelativeLayout.RIGHT_OF, iconImageView.id)
            addRule(RelativeLayout.BELOW, nameTextView.id)
        }
    }

    //endregion


    //region initialize

    init {
        layoutParams = FrameLayout.LayoutParams(matchParent, context.dimen(R.dimen.book_list_height))
        this.addRipple(false)
    }

    //endregion


    //region public data configure

    fun bindUser(user: User) {
        iconImageView.loadUrl(user.avatarUrl)

        nameTextView.text = user.name
        // Null books leave this text null. Otherwise the book names are joined with the separator
        // resource, so books A and B read A, separator, B. A book whose name is null throws here.
        booksTextView.text = user.books?.joinToString(strings.loadString(R.string.user_books_separator), transform = { it.name!! })
        // New params are built on every bind, so a CENTER_VERTICAL rule added for a user without
        // books does not stay on a reused row that later shows a user with books.
        val nameLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            setMargins(context.dip(8), context.dip(8), context.dip(8), 0)
            addRule(RelativeLayout.RIGHT_OF, iconImageView.id)
            if (booksTextView.text.isNullOrEmpty()) addRule(RelativeLayout.CENTER_VERTICAL)
        }
        nameTextView.layoutParams = nameLayoutParams
    }

    /**
     * The name's layout params are left as they are, because the next bindUser replaces them.
     */
    fun clear() {
        iconImageView.clearImage()
        iconImageView.setPlaceholder(R.drawable.raltetro_user_avatar_placeholder_mini)
        nameTextView.text = null
        booksTextView.text = null
    }

    //endregion

}
