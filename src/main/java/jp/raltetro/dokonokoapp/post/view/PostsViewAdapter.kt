/*
 * Feeds a RecyclerView a list of posts shown as an optional header, one row per post, and a footer
 * row that is always last. Subclasses supply how post rows are created, bound and recycled, and a
 * HeaderComposer supplies the header. The row count is cached whenever items is assigned.
 * getItemViewType and onBindViewHolder use that count and hasHeader to pick a row kind and turn an
 * adapter position into a post index. Changing items or isEnded does not notify the RecyclerView,
 * so callers follow such changes with reload.
 */
package jp.raltetro.dokonokoapp.post.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.view.FooterProgressView
import org.jetbrains.anko.dimen

open class PostsViewAdapter : RecyclerView.Adapter<PostsViewAdapter.ViewHolder>() {

    interface HeaderComposer {

        fun createHeader(parent: ViewGroup): View? {
            return null
        }

        fun onBindHeader(view: View) {

        }
    }

    open var items: List<Post> = emptyList()
        set(value) {
            field = value
            // The count is recomputed only when items is assigned, so hasHeader should be set
            // before it. For example, a header plus 3 posts gives 1 + 3 + 1 = 5 rows, and the last
            // of them is the footer.
            viewHolderCount = (if (hasHeader) 1 else 0) + items.size + 1
        }
    protected var viewHolderCount = 0

    var isEnded = false
        private set

    fun setIsEnded(ended: Boolean) {
        isEnded = ended
    }

    fun reload() {
        notifyDataSetChanged()
    }

    fun clear() {
        items = emptyList()
    }

    fun addItems(items: List<Post>) {
        // Builds a new concatenated list and assigns it through the setter, so the row count is
        // updated as well.
        this.items = this.items + items
    }

    var hasHeader = false

    var headerComposer: HeaderComposer? = null

    open fun transformToAdapterPosition(itemPosition: Int): Int {
        return if (hasHeader)
            itemPosition + 1
        else
            itemPosition

    }

    open fun transformToItemPosition(adapterPosition: Int): Int {
        // With a header, adapter positions 0 and 1 both map to item 0.
        return if (hasHeader && adapterPosition > 0)
            adapterPosition - 1
        else
            adapterPosition

    }


    fun getItemViewCount(): Int {
        return viewHolderCount
    }

    override fun getItemCount(): Int {
        return viewHolderCount
    }

    /**
     * With no header and no posts, the only row is position 0 and it is the footer. Otherwise
     * position 0 is the header or the first post, and position viewHolderCount - 1 is the footer.
     */
    override fun getItemViewType(position: Int): Int =
            if (position == 0)
                if (hasHeader)
                    VIEW_TYPE_HEADER
                else if (items.isNotEmpty())
                    VIEW_TYPE_DATA
                else
                    VIEW_TYPE_FOOTER
            else if (position == viewHolderCount - 1)
                VIEW_TYPE_FOOTER
            else
                VIEW_TYPE_DATA

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostsViewAdapter.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_DATA -> ViewHolder(createPostView(parent))
            // Throws if headerComposer is null or keeps the default createHeader, which returns
            // null.
            VIEW_TYPE_HEADER -> ViewHolder(headerComposer?.createHeader(parent)!!)
            VIEW_TYPE_FOOTER -> ViewHolder(FooterProgressView(parent.context).apply {
                setPadding(top = parent.context.dimen(R.dimen.footer_progress_top_padding),
                        bottom = parent.context.dimen(R.dimen.footer_progress_bottom_padding_large))
            })
            else -> error("undefined view type")
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        when (holder.itemViewType) {
            VIEW_TYPE_DATA -> {
                onBindPostView(holder.itemView, transformPosition(position))
            }
            VIEW_TYPE_HEADER -> {
                headerComposer?.onBindHeader(holder.itemView)
            }
            // isEnded is read only when the footer is bound, so a call to setIsEnded shows on
            // screen only after reload.
            VIEW_TYPE_FOOTER -> {
                (holder.itemView as FooterProgressView).setNoProgress(isEnded)
            }

        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        if (holder.itemViewType == VIEW_TYPE_DATA) {
            onPostViewRecycled(holder.itemView)
        }
    }

    private fun transformPosition(from: Int): Int {
        return if (hasHeader)
            from - 1
        else
            from
    }

    /**
     * Subclasses must override this, onBindPostView and onPostViewRecycled, because each default
     * throws.
     */
    protected open fun createPostView(parent: ViewGroup): View {
        error("postView() should be overriden.")
    }

    protected open fun onBindPostView(view: View, position: Int) {
        error("onBindPostView() should be overriden.")
    }

    companion object {
        private var VIEW_TYPE_HEADER = -100
        private var VIEW_TYPE_DATA = 1
        private var VIEW_TYPE_FOOTER = 100
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    protected open fun onPostViewRecycled(view: View) {
        error("onPostViewRecycled() should be overriden.")
    }
}
