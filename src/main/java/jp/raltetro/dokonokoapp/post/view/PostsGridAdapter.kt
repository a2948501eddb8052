/*
 * Groups a flat post list into rows of up to six posts, each row drawn by one
 * PostsGridImageGroupView. Setting items recomputes the row count, the transform methods map post
 * indexes to rows and back, and binding hands each row its slice of the list. A tapped cell's post
 * id goes to the presenter.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.View
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.presenter.PostsViewPresenter

class PostsGridAdapter(val presenter: PostsViewPresenter) : PostsViewAdapter() {
    companion object {
        private val NUMBER_OF_ELEMENTS = 6
    }

    override var items: List<Post> = listOf()
        set(value) {
            field = value
            // Rows are the ceiling of size / 6. For example, 13 posts give 2 full rows plus 1
            // partial row, so 3.
            val itemsCount = items.size / NUMBER_OF_ELEMENTS + if (items.size % NUMBER_OF_ELEMENTS > 0) 1 else 0
            // Adds a header slot when present, plus one more slot, so 13 posts with a header give
            // 5.
            viewHolderCount =  (if (hasHeader) 1 else 0) + itemsCount + 1
        }

    override fun transformToAdapterPosition(itemPosition: Int): Int {
        return (if (hasHeader) 1 else 0) + itemPosition / NUMBER_OF_ELEMENTS
    }

    override fun transformToItemPosition(adapterPosition: Int): Int {
        return super.transformToItemPosition(adapterPosition) * NUMBER_OF_ELEMENTS
    }

    override fun createPostView(parent: ViewGroup): View {
        val view = PostsGridImageGroupView(parent.context).apply {
            setOnClickListener {
                presenter.postSelected(it)
            }
        }
        return view
    }

    override fun onBindPostView(view: View, position: Int) {
        val view = view as PostsGridImageGroupView
        // Odd rows are mirrored, so the large cell alternates sides from row to row.
        view.isFlipped = position % 2 == 1
        val fromIndex = position * NUMBER_OF_ELEMENTS
        val toIndex = when {
            items.size >= fromIndex + NUMBER_OF_ELEMENTS -> fromIndex + NUMBER_OF_ELEMENTS
            else -> items.size
        }
        view.loadPosts(items.subList(fromIndex, toIndex))
    }

    override fun onPostViewRecycled(view: View) {
    }
}
