/*
 * Puts a book header row in front of a PostsGridAdapter. Position 0 is a BookHeaderView, and every
 * other position goes to the inner adapter with its index moved down by one. Items and isEnded
 * pass straight through to the inner adapter, so the post list lives there, while book is held
 * here. Neither clear nor addItems calls a notify method; only reload tells the RecyclerView to
 * redraw.
 */
package jp.raltetro.dokonokoapp.book.view

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import jp.raltetro.dokonokoapp.book.presenter.BookPresenter
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.view.PostsGridAdapter
import jp.raltetro.dokonokoapp.post.view.PostsViewAdapter

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class BookPostsGridAdapter(val presenter: BookPresenter): RecyclerView.Adapter<PostsViewAdapter.ViewHolder>(), BookPostsAdapter {

    override var items: List<Post>
        get() = postsAdapter.items
        set(value) {
            postsAdapter.items = value
        }

    override var book: Book? = null

    override var isEnded: Boolean
        get() = postsAdapter.isEnded
        set(value) {
            // Goes through the inner adapter's setter method rather than a property, so any work
            // that setter does also runs here.
            postsAdapter.setIsEnded(value)
        }

    /**
     * Only this adapter is attached to the RecyclerView, so the inner adapter is used only to
     * create and bind rows.
     */
    private val postsAdapter = PostsGridAdapter(presenter)

    override fun reload() {
        notifyDataSetChanged()
    }

    override fun clear() {
        postsAdapter.items = listOf()
    }

    override fun addItems(items: List<Post>) {
        postsAdapter.items += items
    }

    override fun getItemCount(): Int =
            1 + postsAdapter.itemCount

    // position 0 is the book header, the rest are shifted by one
    override fun getItemViewType(position: Int): Int =
            when (position) {
                0 -> VIEW_TYPE_BOOK
                else -> postsAdapter.getItemViewType(position - 1)
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostsViewAdapter.ViewHolder {
        // Any view type the inner adapter returns must differ from VIEW_TYPE_BOOK, or that row
        // would be built as a header.
        return if (viewType == VIEW_TYPE_BOOK) {
            BookHeaderView(parent.context, presenter).let {
                it.layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
                // The header uses the inner adapter's holder type, so both kinds of row share one
                // ViewHolder class.
                PostsViewAdapter.ViewHolder(it)
            }
        } else {
            postsAdapter.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: PostsViewAdapter.ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_TYPE_BOOK) {
            // While book is null the header holder stays unbound.
            book?.let {
                (holder.itemView as BookHeaderView).apply {
                    bindBook(it)
                    updateViewModeState(presenter.getCurrentViewMode())
                }
            }
        } else {
            // Position 3 here binds inner position 2.
            postsAdapter.onBindViewHolder(holder, position - 1)
        }
    }

    companion object {
        private val VIEW_TYPE_BOOK = 20000
    }
}
