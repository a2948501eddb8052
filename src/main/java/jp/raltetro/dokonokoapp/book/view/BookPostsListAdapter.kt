/*
 * Shows a book in list mode: a BookHeaderView at position 0, one PostsListElementView per post,
 * and a FooterProgressView as the last row. The adapter keeps its own book, items and isEnded and
 * reads them each time a row is bound. Calls to clear and addItems only replace the list; rows
 * refresh when reload calls notifyDataSetChanged. The activity that post views need is held
 * through a WeakReference.
 */
package jp.raltetro.dokonokoapp.book.view

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import java.lang.ref.WeakReference

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.presenter.BookPresenter
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.view.PostsListElementView
import jp.raltetro.dokonokoapp.view.FooterProgressView

import org.jetbrains.anko.dimen
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class BookPostsListAdapter(val presenter: BookPresenter, parent: FragmentActivity) : RecyclerView.Adapter<BookPostsListAdapter.ViewHolder>(), BookPostsAdapter {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override var book: Book? = null

    override var items: List<Post> = emptyList()

    override var isEnded: Boolean = false

    /**
     * Held weakly, so post rows can only be created while the activity is still reachable.
     */
    private val refParent = WeakReference(parent)

    override fun reload() {
        notifyDataSetChanged()
    }

    override fun clear() {
        items = emptyList()
    }

    override fun addItems(items: List<Post>) {
        // += builds a new list that replaces items, and no notify method is called.
        this.items += items
    }

    // header + posts + footer
    private val viewHolderCount: Int
        get() = items.size + 2

    override fun getItemCount(): Int = viewHolderCount

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> VIEW_TYPE_BOOK
            // With 3 posts the count is 5: row 0 is the header, rows 1 to 3 are posts and row 4 is
            // the footer. With no posts the header is row 0 and the footer is row 1.
            position == viewHolderCount - 1 -> VIEW_TYPE_FOOTER
            else -> VIEW_TYPE_POST
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            VIEW_TYPE_BOOK -> {
                BookHeaderView(parent.context, presenter).also {
                    it.layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
                }.let {
                    ViewHolder(it)
                }
            }
            VIEW_TYPE_POST -> {
                // If the activity has already been collected, !! throws a NullPointerException
                // here.
                PostsListElementView(parent.context, refParent.get()!!).also {
                    it.layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
                }.let {
                    ViewHolder(it)
                }
            }
            VIEW_TYPE_FOOTER -> {
                FooterProgressView(parent.context).also {
                    // The top and bottom padding come from dimension resources.
                    it.setPadding(parent.context.dimen(R.dimen.footer_progress_top_padding), parent.context.dimen(R.dimen.footer_progress_bottom_padding_large))
                }.let {
                    ViewHolder(it)
                }
            }
            else -> throw IllegalStateException("undefined view type")
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.itemViewType) {
            VIEW_TYPE_BOOK -> {
                book?.let {
                    (holder.itemView as BookHeaderView).apply {
                        bindBook(it)
                        updateViewModeState(presenter.getCurrentViewMode())
                    }
                }
            }
            // The header shift means position 2 reads items[1].
            VIEW_TYPE_POST -> items[transformToItemPosition(position)].let { post ->
                (holder.itemView as PostsListElementView).also { view ->
                    book?.let {
                        // When book is null this is skipped, so a recycled view keeps the
                        // exclusion set from its earlier binding.
                        view.exclusionBookIdsInHeader = setOf(it.id)
                    }
                }.load(post)
            }
            VIEW_TYPE_FOOTER -> {
                (holder.itemView as FooterProgressView).apply {
                    // Once isEnded is true, the footer is set to show no progress.
                    setNoProgress(isEnded)
                }
            }
            else -> {
                throw IllegalStateException("undefined view type")
            }
        }
    }

    private fun transformToItemPosition(position: Int) = position - 1 // header

    companion object {
        /**
         * The three view type values must stay distinct, or the when branches would take rows of
         * the wrong kind.
         */
        private val VIEW_TYPE_POST = 2000
        private val VIEW_TYPE_FOOTER = 10000
        private val VIEW_TYPE_BOOK = 1000
    }
}
