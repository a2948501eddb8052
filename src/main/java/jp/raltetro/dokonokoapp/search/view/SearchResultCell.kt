/*
 * Builds one search-result row in code and fills it from a model item. The constructor picks the
 * child views from the target: every target except TAG gets a 40dp icon, and only TAG and USER get
 * a smaller second line. bind must be called with a Book for PETBOOK, BOOK and TAG and a User for
 * USER. It sets the icon and texts, then rebuilds the title's layout so the title is centred
 * vertically when the second line is empty.
 */
package jp.raltetro.dokonokoapp.search.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.search.presenter.SearchPresenter
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.wrapContent

/**
 * The generic M is not checked: bind casts the item from the target, so a mismatched item throws
 * ClassCastException.
 */
class SearchResultCell<M>(context: Context, val target: SearchPresenter.Target): FrameLayout(context) {

    /**
     * Only initialised when target is not TAG; the TAG branch of bind never reads it.
     */
    private lateinit var imageView: URLImageView
    private lateinit var textView: TextView
    /**
     * Null for PETBOOK and BOOK, so the safe calls on it do nothing for those targets.
     */
    private var subTextView: TextView? = null

    init {
        relativeLayout {
            if (target != SearchPresenter.Target.TAG) {
                imageView = URLImageView(context).apply {
                    id = R.id.search_result_image_view
                }
                addView(imageView)
                imageView.layoutParams = RelativeLayout.LayoutParams(dip(40), dip(40)).apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    setMargins(dip(8), dip(4), 0, dip(4))
                }
            }

            textView = TextView(context).apply {
                id = R.id.search_result_text_view
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }
            addView(textView)
            textView.layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                setMargins(dip(8), dip(8), dip(8), 0)
                // For TAG no sibling has the image id, so this rule has no anchor to point to.
                addRule(RelativeLayout.RIGHT_OF, R.id.search_result_image_view)
            }

            if (target == SearchPresenter.Target.TAG || target == SearchPresenter.Target.USER) {
                subTextView = TextView(context).apply {
                    id = R.id.search_result_sub_text_view
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                }
                addView(subTextView)
                subTextView?.layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                    setMargins(dip(8), dip(4), dip(8), dip(8))
                    addRule(RelativeLayout.RIGHT_OF, R.id.search_result_image_view)
                    // Stacks the second line under the title; both share the same left anchor
                    // beside the icon.
                    addRule(RelativeLayout.BELOW, textView.id)
                }
            }

            // A 1dp separator line, pinned to the bottom of the row.
            val view = View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.separator))
            }
            addView(view)
            view.layoutParams = RelativeLayout.LayoutParams(matchParent, dip(1)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }
        addRipple()
    }

    fun bind(item: M) {
        when (target) {
            SearchPresenter.Target.PETBOOK,
            SearchPresenter.Target.BOOK -> {
                val book = item as Book
                if (book.iconUrl != null) {
                    imageView.loadUrl(book.iconUrl)
                } else {
                    imageView.setImageResource(R.drawable.raltetro_book_icon_placeholder_medium)
                }
                textView.text = book.name
            }
            SearchPresenter.Target.TAG -> {
                val book = item as Book
                textView.text = "#" + book.name
                // Throws if postsCount is null; the count both selects the plural form and fills
                // the format, e.g. 3 gives the "3 posts" form.
                val count = book.postsCount!!.toInt()
                subTextView?.text = Resource.loadQuantityString(R.plurals.search_result_tag_post_count_format, count, count)
            }
            SearchPresenter.Target.USER -> {
                val user = item as User
                if (user.avatarUrl != null) {
                    imageView.loadUrl(user.avatarUrl)
                } else {
                    imageView.setImageResource(R.drawable.raltetro_user_avatar_placeholder_mini)
                }
                textView.text = user.name
                // Joins book names with the resource separator; a null list leaves the text null,
                // which counts as empty below, and any null book name throws.
                subTextView?.let { it.text = user.books?.joinToString(separator = Resource.loadString(R.string.user_books_separator)) { it.name!! } }
            }
        }
        // A fresh params object is built on each bind so that a CENTER_VERTICAL rule from an
        // earlier item is not kept when the row is reused for an item with a second line.
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        params.setMargins(dip(8), dip(8), dip(8), 0)
        params.addRule(RelativeLayout.RIGHT_OF, R.id.search_result_image_view)
        // Center the title vertically when there is no sub text below it
        if (subTextView?.text?.length ?: 0 == 0) {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
        }
        textView.layoutParams = params
    }
}
