/*
 * A list cell that shows one book: its cover icon, name, owner name, a follow button and a row of
 * three square post thumbnails. The whole view tree is built once in init with the Anko DSL inside
 * a RelativeLayout. setBook fills the views from a Book, and clear empties them so the cell can be
 * reused. Taps on the row or on any thumbnail go to onClickListener. Follow taps go through
 * onPushFollowButton, which asks onClickFollowListener and updates the button only when it returns
 * true, so the button's isSelected flag holds the follow state shown.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.view.BookCoverIconImageView
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class BookshelfCell(context: Context): FrameLayout(context) {
    private val strings: Resource = Resource

    /**
     * Always receives this cell, not the tapped child view, whether the row or one of the
     * thumbnails was tapped.
     */
    var onClickListener: ((View)->Unit)? = null
    /**
     * Gets the requested follow state (true means follow) and returns whether to apply it; while
     * this is null, taps never change the button.
     */
    var onClickFollowListener: ((Boolean)-> Boolean)? = null

    /**
     * These are assigned inside init's layout block, so setBook and clear may only run after
     * construction.
     */
    private lateinit var bookIconView: BookCoverIconImageView
    private lateinit var followButton: Button
    private lateinit var bookNameTextView: TextView
    private lateinit var userNameTextView: TextView

    private lateinit var postImageView1: URLImageView
    private lateinit var postImageView2: URLImageView
    private lateinit var postImageView3: URLImageView

    init {
        val root = relativeLayout {
            addRipple(false)
            setOnClickListener {
                onClickListener?.invoke(this@BookshelfCell)
            }
            // The cover is the layout anchor: the text views are placed right of it and the
            // thumbnails below it by its id, so the id must be set before those rules are added.
            bookIconView = ankoView({ BookCoverIconImageView(it, BookCoverIconImageView.SCALE_MIN) }) {
                id = R.id.bookshelf_book_cover_view
            }.lparams(width = wrapContent, height = wrapContent) {
                setMargins(dip(16), dip(16), 0, 0)
            }

            followButton = button {
                id = R.id.bookshelf_follow_button
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                padding = 0
                backgroundResource = R.drawable.raltetro_bookshelf_follow_button_background
                this.setTextColor(ContextCompat.getColorStateList(context, R.color.raltetro_bookshelf_follow_button_text_colors))
                setOnClickListener {
                    onPushFollowButton()
                }

                setText(R.string.follow)
            }.lparams(width = dimen(R.dimen.bookshelf_follow_button_width), height = dimen(R.dimen.bookshelf_follow_button_height)) {
                setMargins(dip(16), dip(28), dip(16), dip(24))
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

            bookNameTextView = textView {
                id = R.id.bookshelf_book_name_text_view
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }.lparams(width = wrapContent, height = wrapContent) {
                setMargins(dip(8), dip(20), 0, 0)
                // RIGHT_OF and LEFT_OF together bound the width, so a long name is cut off with an
                // ellipsis instead of running under the button.
                addRule(RelativeLayout.RIGHT_OF, bookIconView.id)
                addRule(RelativeLayout.LEFT_OF, followButton.id)
            }

            userNameTextView = textView {
                id = R.id.bookshelf_user_name_text_view
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_user_mini, 0, 0, 0)
                compoundDrawablePadding = dip(4)
            }.lparams(width = wrapContent, height = wrapContent) {
                setMargins(dip(8), dip(4), 0, 0)
                addRule(RelativeLayout.RIGHT_OF, bookIconView.id)
                addRule(RelativeLayout.LEFT_OF, followButton.id)
                addRule(RelativeLayout.BELOW, bookNameTextView.id)
            }

            // Integer division: a width of 1080 px gives 360 px squares, so the three squares span
            // the screen; a remainder of 1 or 2 px stays empty at the right.
            val imageSize = ScreenInfo.width / 3
            frameLayout {
                addRipple()
                setOnClickListener {
                    onClickListener?.invoke(this@BookshelfCell)
                }
                // The id lets the second thumbnail be placed RIGHT_OF this frame, and the third
                // RIGHT_OF the second.
                id = R.id.bookshelf_post_image_view1
                postImageView1 = ankoView({ URLImageView(it) }) { }.lparams(width = matchParent, height = matchParent) { }
            }.lparams(width = imageSize, height = imageSize) {
                addRule(RelativeLayout.BELOW, bookIconView.id)
                setMargins(0, dip(8), 0, 0)
            }.also {
                frameLayout {
                    addRipple()
                    setOnClickListener {
                        onClickListener?.invoke(this@BookshelfCell)
                    }
                    id = R.id.bookshelf_post_image_view2
                    postImageView2 = ankoView({ URLImageView(it) }) {  }.lparams(width = matchParent, height = matchParent) { }
                }.lparams(width = imageSize, height = imageSize) {
                    addRule(RelativeLayout.BELOW, bookIconView.id)
                    addRule(RelativeLayout.RIGHT_OF, R.id.bookshelf_post_image_view1)
                    setMargins(0, dip(8), 0, 0)
                }

                frameLayout {
                    addRipple()
                    setOnClickListener {
                        onClickListener?.invoke(this@BookshelfCell)
                    }
                    id = R.id.bookshelf_post_image_view3
                    postImageView3 = ankoView({ URLImageView(it) }) {  }.lparams(width = matchParent, height = matchParent) { }
                }.lparams(width = imageSize, height = imageSize) {
                    addRule(RelativeLayout.BELOW, bookIconView.id)
                    addRule(RelativeLayout.RIGHT_OF, R.id.bookshelf_post_image_view2)
                    setMargins(0, dip(8), 0, 0)
                }
            }
        }
    }

    fun setBook(book: Book) {
        bookIconView.setBook(book)
        bookNameTextView.text = book.name

        // The view is hidden when there is no user or the name is null or empty.
        userNameTextView.visibility = if (book.user == null || book.user!!.name.isNullOrEmpty()) View.GONE else View.VISIBLE
        userNameTextView.text = book.user?.name

        // INVISIBLE keeps the button's space, so the text views get the same width for the user's
        // own books as for others.
        if (book.isMine) {
            followButton.visibility = View.INVISIBLE
        } else {
            followButton.visibility = View.VISIBLE
            // The selected flag takes its value from latestFollowed, and the label is then derived
            // from it.
            followButton.isSelected = book.latestFollowed
            updateFollowButtonWithState()
        }

        // Slot i gets post i's image; slots past the end of the list are not touched here, so they
        // keep whatever clear left in them.
        val posts = arrayOf(postImageView1, postImageView2, postImageView3)

        book.latestPosts?.forEachIndexed {
            idx: Int, post: Post ->
            posts[idx].loadUrl(post.imageUrl)
        }
    }

    /**
     * Resets the text and images only; setBook sets the visibility of the button and the user name
     * itself on every call.
     */
    fun clear() {
        bookIconView.clear()
        bookNameTextView.text = null
        userNameTextView.text = null

        postImageView1.clearImage()
        postImageView2.clearImage()
        postImageView3.clearImage()
    }

    /**
     * The label follows isSelected: "following" when selected, "follow" otherwise.
     */
    private fun updateFollowButtonWithState() {
        when {
            followButton.isSelected -> followButton.text = strings.loadString(R.string.following)
            !followButton.isSelected -> followButton.text = strings.loadString(R.string.follow)
        }
    }

    private fun onPushFollowButton() {
        // Flips the current state, so tapping while following requests false, which means
        // unfollow.
        val newFollowState = !followButton.isSelected

        // the listener decides whether the new follow state is applied
        val result = onClickFollowListener?.invoke(newFollowState) ?: false

        if (result) {
            followButton.isSelected = newFollowState
            updateFollowButtonWithState()
        }
    }
}
