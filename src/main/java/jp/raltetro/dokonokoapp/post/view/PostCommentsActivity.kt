/*
 * Shows the comments of one post as a list, with an optional pinned original comment above it and
 * a text input with a send button fixed at the bottom. The activity reads the post id, an
 * ownership flag and an optional parcelled original comment from its intent, builds a
 * CommentsPresenter, and passes lifecycle events, activity results and user actions to it. The
 * presenter answers through this view's public methods, which fill the list, prepend older pages,
 * show progress and errors, and manage the reply bar and the delete dialog. The list adapter and
 * every CommentCell share that presenter: cells report taps by position through a weak reference
 * to the adapter, and the adapter maps each position back to a comment. The remaining-character
 * counter and validate both use Validator.Target.Comment as their limit.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.countCodePoints
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.post.model.CommentRepresentation
import jp.raltetro.dokonokoapp.post.presenter.CommentsPresenter
import jp.raltetro.dokonokoapp.view.AdditionalLoadableView
import jp.raltetro.dokonokoapp.view.ListDividerItemDecoration
import jp.raltetro.dokonokoapp.view.ModalActivity
import jp.raltetro.dokonokoapp.view.SimpleDialog
import jp.raltetro.dokonokoapp.view.util.addRipple
import jp.raltetro.dokonokoapp.view.util.progress
import jp.raltetro.dokonokoapp.view.util.scrollToTopListener
import jp.raltetro.dokonokoapp.view.util.showKeyboard
import org.jetbrains.anko.*
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.parceler.Parcels

class PostCommentsActivity : ModalActivity(), AdditionalLoadableView<Long, List<CommentRepresentation>> {
    /**
     * Intent extra keys. The original comment parcel is read only when EXTRA_HAS_ORIGINAL_COMMENT
     * is true; otherwise it is ignored even if present.
     */
    companion object {
        val EXTRA_POST_ID = "postId"
        val EXTRA_IS_MY_POST = "isMyPost"
        val EXTRA_HAS_ORIGINAL_COMMENT = "hasOriginalComment"
        val EXTRA_ORIGINAL_COMMENT = "originalComment"
    }

    lateinit private var adapter: CommentsListAdapter
    lateinit private var originalCommentCell: CommentCell
    lateinit private var commentsListView: RecyclerView
    lateinit private var commentCountTextView: TextView
    lateinit private var inputLayout: LinearLayout
    lateinit private var commentEditText: EditText
    lateinit private var presenter: CommentsPresenter

    private val strings = Resource

    /**
     * Holds a value only while a reply target is shown. showReply creates it on first use and
     * clearReply removes and nulls it, so inputLayout holds at most one ReplyLayout.
     */
    private var replyLayout: ReplyLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val shouldShowOriginalComment = intent.getBooleanExtra(EXTRA_HAS_ORIGINAL_COMMENT, false)
        val original = if (shouldShowOriginalComment) {
            val parcel = intent.getParcelableExtra<Parcelable>(EXTRA_ORIGINAL_COMMENT)
            // Parcels.unwrap turns the Parceler wrapper back into the CommentRepresentation it was
            // built from.
            Parcels.unwrap<CommentRepresentation>(parcel)
        } else null

        // A missing post id falls back to 0 and a missing ownership flag to false; the presenter
        // gets these values as they are.
        val postId = intent.getLongExtra(EXTRA_POST_ID, 0)
        val isMyPost = intent.getBooleanExtra(EXTRA_IS_MY_POST, false)
        presenter = CommentsPresenter(postId, isMyPost, original)
        adapter = CommentsListAdapter(presenter)

        title = strings.loadString(R.string.comment)

        // The pinned cell shares the list adapter, held weakly, so its taps go through the same
        // handlers as the list rows.
        originalCommentCell = CommentCell(this, WeakReference(adapter))
        val originalCommentShadow = View(this).apply {
            backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.raltetro_actionbar_shadow)
        }

        frameLayout {
            backgroundColor = Color.WHITE

            // Used twice, as the list's bottom margin and as the height of the input row, so the
            // list stops where the text row begins.
            val inputHeight = dip(72)

            verticalLayout {
                addView(originalCommentCell, matchParent, wrapContent)
                frameLayout {
                    addView(originalCommentShadow, matchParent, dip(3))
                    commentsListView = recyclerView {
                        clipToPadding = false

                        adapter = this@PostCommentsActivity.adapter
                        layoutManager = LinearLayoutManager(context)
                        addItemDecoration(ListDividerItemDecoration(context))
                    }.lparams(width = matchParent, height = matchParent) {
                        // keep the list clear of the input area at the bottom
                        setMargins(0, 0, 0, inputHeight)
                    }
                }

            }

            val margin_horiz = dip(10)
            val margin_vert = dip(8)

            // Bottom-aligned in the outer frame. showReply inserts the reply bar at index 0, so it
            // appears above the text row and the layout grows upward.
            inputLayout = verticalLayout {
                linearLayout {

                    backgroundColor = ContextCompat.getColor(context, R.color.separator)

                    commentEditText = editText {
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                        setPadding(dip(4), 0, dip(4), 0)
                        setBackgroundResource(R.drawable.raltetro_edit_text)
                    }.lparams(width = 0, height = matchParent) {
                        weight = 1f
                        setMargins(margin_horiz, margin_vert, dip(5), margin_vert)
                    }

                    verticalLayout {
                        commentCountTextView = textView {
                            // Starts at the full limit because the field is empty;
                            // afterTextChanged keeps it up to date from then on.
                            text = Validator.Target.Comment.max.toString()
                            textColor = Color.WHITE
                            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                            gravity = Gravity.CENTER
                        }.lparams(width = dip(72), height = 0) {
                            weight = 1f
                            setMargins(0, 0, margin_horiz, 0)
                        }

                        button {
                            backgroundResource = R.drawable.raltetro_comment_button
                            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                            textColor = Color.WHITE

                            padding = 0

                            // Only text that passes validate reaches the presenter. validate shows
                            // its own toast when it fails, and the field is not cleared here.
                            setOnClickListener {
                                if (validate()) {
                                    presenter.onSendComment(commentEditText.text.toString())
                                }
                            }

                            setText(R.string.comment_send)
                        }.lparams(width = dip(72), height = dip(32)) {
                            gravity = Gravity.BOTTOM
                            setMargins(0, 0, margin_horiz, margin_vert)
                        }
                    }.lparams(width = wrapContent, height = matchParent)
                }.lparams(width = matchParent, height = inputHeight)
            }.lparams(width = matchParent, height = wrapContent) {
                gravity = Gravity.BOTTOM
            }
        }

        commentEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Counts code points, so a surrogate pair counts as one character. For example, with a
            // limit of 100, typing "abc" shows 97. Text over the limit shows a negative number.
            override fun afterTextChanged(s: Editable) {
                // show the number of characters still available
                commentCountTextView.text = (Validator.Target.Comment.max - s.toString().countCodePoints()).toString()
            }
        })

        if (original != null) {
            // The original comment is bound at -1, a position no row has, so the adapter resolves
            // it to the original instead of the first row.
            originalCommentCell.bindData(original, -1, presenter.isMyPost)
        } else {
            // Both the cell and its shadow are hidden so that the list starts at the top of the
            // screen.
            originalCommentCell.visibility = View.GONE
            originalCommentShadow.visibility = View.GONE
        }

        // Called only after every lateinit view field has been assigned, so any view method
        // reached from here finds them set.
        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()

        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()

        presenter.viewResumed()
    }

    override fun onPause() {
        super.onPause()

        presenter.viewPaused()
    }

    override fun onStop() {
        super.onStop()

        presenter.viewStopped()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        presenter.onReceiveResult(requestCode, resultCode, data)
    }

    /**
     * The id of the top row, which is the earliest loaded comment because older pages are
     * prepended. It is null while the list is empty.
     */
    override val lastQuery: Long? get() {
        return adapter.comments.firstOrNull()?.commentId
    }

    /**
     * These AdditionalLoadableView callbacks do nothing here. Loading more is triggered only by
     * the scroll listener that setItems installs.
     */
    override fun setIsEnded(ended: Boolean) {
    }

    override fun reload() {
    }

    override fun reset() {
    }

    override fun refreshDidEnd() {
    }

    /**
     * For example, with 5 rows shown and 3 older items received, the list becomes 8 rows and
     * scrolls to position 3, the row that was first before, 20dp from the top. An empty batch
     * changes nothing.
     */
    override fun addItems(items: List<CommentRepresentation>) {
        if (items.size > 0) {
            // older comments are prepended; keep the previously first comment in view
            val pos = items.size
            adapter.comments = items + adapter.comments
            adapter.notifyDataSetChanged()
            val manager = commentsListView.layoutManager as LinearLayoutManager
            manager.scrollToPositionWithOffset(pos, dip(20))
        }
    }

    /**
     * Replaces the whole list, unlike addItems, and then re-arms the top-of-list listener.
     */
    override fun setItems(items: List<CommentRepresentation>) {
        adapter.comments = items
        adapter.notifyDataSetChanged()

        // A zero-delay post runs after the current main-thread message. clearOnScrollListeners
        // comes first so that repeated setItems calls never stack more than one load-more
        // listener.
        Handler().postDelayed({
            commentsListView.clearOnScrollListeners()
            commentsListView.addOnScrollListener(commentsListView.scrollToTopListener() {
                presenter.onAdditionalLoad()
            })
        }, 0)
    }

    /**
     * The latest comment is the last row, because older comments go to the front. An empty list is
     * skipped because position -1 does not exist.
     */
    fun scrollToLatest() {
        if (adapter.comments.size > 0) {
            commentsListView.scrollToPosition(adapter.comments.size - 1)
        }
    }

    fun showProgress(isShow: Boolean) {
        progress(isShow)
    }

    fun showError(string: String) {
        RaltetroApp.toast(string)
    }

    /**
     * Deletion reaches the presenter only from the dialog's OK action. Dismissing the dialog does
     * nothing here.
     */
    fun showCommentDeleteAction(commentId: Long) {
        val title = strings.loadString(R.string.comment_delete)
        val message = strings.loadString(R.string.comment_delete_confirm_message)
        val dialog = SimpleDialog.instance(title, message, R.string.delete)
        dialog.onOk = {
            presenter.onCommentDeleteAction(commentId)
        }
        dialog.show(fragmentManager, "")
    }

    fun updateOriginalCommentText(text: String) {
        originalCommentCell.updateCommentText(text)
    }

    /**
     * The first call builds the bar and inserts it; later calls only change its label. invalidate
     * and requestLayout make the input area re-measure for the extra row.
     */
    fun showReply(to: String) {
        if (replyLayout == null) {
            replyLayout = ReplyLayout(applicationContext, presenter)
            inputLayout.addView(replyLayout, 0)
            inputLayout.invalidate()
            inputLayout.requestLayout()
        }
        replyLayout?.userTextView?.text = to
    }

    fun clearReply() {
        if (replyLayout != null) {
            inputLayout.removeView(replyLayout)
            replyLayout = null
        }
    }

    fun focusInput() {
        commentEditText.showKeyboard()
    }

    /**
     * Setting the text to null empties the field, and the TextWatcher then resets the counter to
     * the full limit.
     */
    fun clearInput() {
        commentEditText.text = null
    }

    /**
     * Returns the Validator's verdict. The lambda is given the message to show, and this method
     * toasts it.
     */
    internal fun validate(): Boolean {
        return Validator.isValidLength(commentEditText.text.toString(), Validator.Target.Comment) {
            toast(it)
        }
    }

    /**
     * Binds each row with its real list position. Cells report actions back with that position,
     * and the adapter resolves it against comments.
     */
    class CommentsListAdapter(val presenter: CommentsPresenter) : RecyclerView.Adapter<CommentsListAdapter.ViewHolder>() {
        class ViewHolder(val cell: CommentCell) : RecyclerView.ViewHolder(cell)

        var comments: List<CommentRepresentation> = emptyList()

        override fun getItemCount() = comments.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(CommentCell(parent.context, WeakReference(this)))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.cell.bindData(comments[position], position, presenter.isMyPost)
        }

        fun onTapUser(position: Int) {
            // A negative position stands for the pinned original cell, which onCreate binds at -1,
            // so the user id comes from presenter.originalComment instead of the list.
            presenter.onTapUser((if (position < 0) presenter.originalComment!! else comments[position]).userId)
        }

        fun onTapTag(tag: String) {
            presenter.onTapTag(tag)
        }

        /**
         * Edit receives the comment itself, while delete and reply index into comments and so need
         * a real list position.
         */
        fun onSelectEditCommentMenu(comment: CommentRepresentation) {
            presenter.onSelectEditCommentMenu(comment)
        }

        fun onSelectDeleteCommentMenu(position: Int) {
            presenter.onSelectDeleteCommentMenu(comments[position])
        }

        fun onReplyTo(position: Int) {
            presenter.onReplyTo(comments[position])
        }

    }

    /**
     * A blue 36dp bar that shows the reply target and a close button. The button only notifies the
     * presenter; the bar is removed only when clearReply is called.
     */
    private class ReplyLayout(context: Context, presenter: CommentsPresenter) : LinearLayout(context) {
        val userTextView: TextView
        val clearButton: ImageButton

        init {
            padding = dip(8)
            backgroundColor = ContextCompat.getColor(context, R.color.blue)
            gravity = Gravity.CENTER_VERTICAL

            userTextView = textView {
                textColor = Color.WHITE
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                // Width 0 with weight 1 makes the label fill the row and pushes the 24dp close
                // button to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, wrapContent).apply {
                    weight = 1f
                }
            }

            clearButton = imageButton {
                backgroundColor = Color.TRANSPARENT

                addRipple()

                layoutParams = LinearLayout.LayoutParams(dip(24), dip(24))

                setOnClickListener {
                    presenter.onClearReply()
                }

                setImageResource(R.drawable.raltetro_close_white)
            }

            layoutParams = ViewGroup.LayoutParams(matchParent, dip(36))
        }
    }
}
