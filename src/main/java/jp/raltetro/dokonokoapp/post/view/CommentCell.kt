/*
 * Builds one row of a comment list in code and fills it from a CommentRepresentation. The
 * constructor creates the icon, name, date, reply-to, menu button and comment text views, and
 * places them with RelativeLayout rules that refer to each other's ids. bindData fills those views
 * for one row and stores its position in index. Taps on the icon, name, hashtags and menu items
 * are passed to the adapter through a weak reference, with that stored index. bindData should run
 * before taps are handled, because index starts at 0.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.formatRelative
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.post.model.CommentRepresentation
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addHashTagLinks
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

/**
 * The adapter is held weakly, so the cell does not keep it alive; if it has been collected, get()
 * returns null and every tap callback does nothing.
 */
class CommentCell(context: Context, val parentAdapter: WeakReference<PostCommentsActivity.CommentsListAdapter>) : RelativeLayout(context) {

    /**
     * This is the row position from the last bindData call. The click lambdas read it when the tap
     * happens, not when they are created, so a reused cell reports its current row.
     */
    private var index: Int = 0
    private val iconImageView: URLImageView
    private val nameTextView: TextView
    private val dateTextView: TextView
    private val replyToTextView: TextView
    private val moreMenuButton: ImageButton
    private val commentTextView: TextView

    init {
        isLongClickable = true

        setPadding(dip(10), dip(8), dip(10), 0)

        // This size is in dp; the layout params below convert it to pixels with dip.
        val iconSize = 32
        val marginFromIcon = dip(7)

        iconImageView = URLImageView(context).also {
            it.id = R.id.comment_icon_image_view
            it.setImageResource(R.drawable.raltetro_user_avatar_placeholder_mini)
            it.layoutParams = RelativeLayout.LayoutParams(it.context.dip(iconSize), it.context.dip(iconSize))
            it.addRipple()
            it.setOnClickListener {
                parentAdapter.get()?.onTapUser(index)
            }
            addView(it)
        }

        nameTextView = TextView(context).also {
            it.id = R.id.comment_name_text_view
            it.textColor = ContextCompat.getColor(context, R.color.blue)
            it.textSize = 15.0F
            it.addRipple(false)
            it.setOnClickListener {
                parentAdapter.get()?.onTapUser(index)
            }
            it.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).also {
                it.setMargins(marginFromIcon, 0, 0, 0)
                // RIGHT_OF can refer to the icon only because the icon's id was set at its
                // creation, before this rule was built.
                it.addRule(RelativeLayout.RIGHT_OF, iconImageView.id)
            }
            addView(it)
        }

        dateTextView = TextView(context).also {
            it.id = R.id.comment_date_text_view
            // dimen already returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling the
            // value a second time.
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.context.dimen(R.dimen.app_font_min).toFloat())
            it.textColor = Color.LTGRAY
            it.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).also {
                it.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            addView(it)
        }

        replyToTextView = TextView(context).also {
            it.id = R.id.comment_reply_to_text_view
            it.singleLine = true
            it.ellipsize = TextUtils.TruncateAt.END
            it.textSize = 13.0F
            it.textColor = Color.LTGRAY
            it.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                setMargins(marginFromIcon, 0, 0, 0)
                addRule(RelativeLayout.RIGHT_OF, iconImageView.id)
                // The reply-to line sits under the name, and the comment text is placed BELOW this
                // view, so its height decides where the comment text starts.
                addRule(RelativeLayout.BELOW, nameTextView.id)
            }
            addView(it)
        }

        moreMenuButton = ImageButton(context).also {
            it.id = R.id.comment_more_button
            it.addRipple()
            setGravity(Gravity.RIGHT)
            it.layoutParams = RelativeLayout.LayoutParams(it.context.dip(16), it.context.dip(24)).also {
                it.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                it.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
            // The button stays hidden until bindData decides whether this comment gets a menu.
            it.visibility = View.GONE
            it.setImageResource(R.drawable.ic_more_vert_black_24dp)
            addView(it)
        }

        commentTextView = TextView(context).also {
            it.id = R.id.comment_text_view
            it.textSize = 15.0F
            it.layoutParams = LayoutParams(matchParent, wrapContent).also { params ->
                params.setMargins(marginFromIcon, it.context.dip(8), 0, it.context.dip(8))
                params.addRule(RelativeLayout.RIGHT_OF, iconImageView.id)
                params.addRule(RelativeLayout.BELOW, replyToTextView.id)
            }
            addView(it)
        }

        // Consumes the long press without any further action.
        setOnLongClickListener {
            parentAdapter.get()?.let {
            }
            true
        }
    }

    fun bindData(comment: CommentRepresentation, position: Int, isMyPost: Boolean) {
        // A cell can be reused for another row, so a missing iconUrl resets the placeholder;
        // otherwise the previous row's avatar would stay.
        comment.iconUrl?.let {
            iconImageView.loadUrl(it)
        } ?: run {
            iconImageView.setImageResource(R.drawable.raltetro_user_avatar_placeholder_mini)
        }

        nameTextView.text = comment.userName
        dateTextView.text = comment.createdAt.formatRelative()

        val replyTo = replyToTextView
        if (comment.replyToName != null) {
            replyTo.visibility = View.VISIBLE
            replyTo.layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT
            replyTo.text = Resource.loadString(R.string.comment_cell_reply_to, comment.replyToName)
        } else {
            // Height 0 together with INVISIBLE means the view takes no space, so the comment text
            // sits directly under the name.
            replyTo.visibility = View.INVISIBLE
            replyTo.layoutParams.height = 0
        }
        // The height was changed on the existing params object rather than by assigning new
        // params, so a layout pass is requested explicitly.
        replyTo.requestLayout()
        updateCommentText(comment.commentText)

        // The menu appears only when the comment is the user's own or the post is the user's.
        if (!comment.isMine && !isMyPost) {
            moreMenuButton.visibility =  View.GONE
            // The date's params are rebuilt on every bind, so a LEFT_OF rule from an earlier
            // binding of this cell does not remain.
            dateTextView.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
        } else {
            moreMenuButton.visibility =  View.VISIBLE
            moreMenuButton.setOnClickListener {
                val popupMenu = PopupMenu(context, it)
                // With a commentId, someone else's comment on my post gets Reply (order 1) and
                // Delete (order 2), while my own comment gets Delete only. Without a commentId,
                // the edit menu is inflated from a resource instead.
                comment.commentId?.let {
                    if (!comment.isMine) {
                        popupMenu.menu.add(0, R.id.comment_reply_menu, 1, R.string.comment_reply).setOnMenuItemClickListener {
                            parentAdapter.get()?.onReplyTo(index)
                            true
                        }
                    }

                    popupMenu.menu.add(0, R.id.comment_delete, 2, R.string.comment_delete).setOnMenuItemClickListener {
                        parentAdapter.get()?.onSelectDeleteCommentMenu(index)
                        true
                    }
                } ?: run {
                    popupMenu.menuInflater.inflate(R.menu.menu_comment_edit, popupMenu.menu)
                    popupMenu.menu.findItem(R.id.comment_edit).setOnMenuItemClickListener {
                        // Edit passes the comment object itself, while reply and delete pass the
                        // row index.
                        parentAdapter.get()?.onSelectEditCommentMenu(comment)
                        true
                    }
                }
                popupMenu.show()
            }
            dateTextView.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                addRule(RelativeLayout.LEFT_OF, moreMenuButton.id)
            }
        }

        // index is set at the end of binding. This is enough, because every handler reads it only
        // when a tap happens.
        this.index = position
    }

    /**
     * This can be called on its own to change just the text. The hashtag links are added again
     * each time, because setting the text replaces whatever links were there before.
     */
    fun updateCommentText(text: String?) {
        commentTextView.text = text
        commentTextView.addHashTagLinks { hashTag: String ->
            parentAdapter.get()?.onTapTag(hashTag)
        }
    }
}
