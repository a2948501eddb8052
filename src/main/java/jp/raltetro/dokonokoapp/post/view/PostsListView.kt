/*
 * Contract that a posts list screen offers its presenter. It covers showing and updating loaded
 * posts, progress and refresh indicators, navigation and scroll position, on top of paged loading
 * keyed by Long.
 */
package jp.raltetro.dokonokoapp.post.view

import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.view.AdditionalLoadableView

interface PostsListView : AdditionalLoadableView<Long, List<Post>> {
    val posts: List<Post>

    fun showProgress(show: Boolean)
    fun openPost(postId: Long)
    fun showNew()
    fun hideNew()
    fun scrollToTop()
    fun showRefreshIndicator()

    fun hasPosts(): Boolean
    fun hasPost(postId: Long): Boolean
    fun updatePost(post: Post)
    var scrollPosition: Int
}
