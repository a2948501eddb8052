/*
 * Supplies the paging strategy for a book's post list. The returned function loads one page of
 * posts for bookId from the server repository and passes the posts or the error to the given
 * callbacks.
 */
package jp.raltetro.dokonokoapp.usecase.report.domain

import jp.raltetro.dokonokoapp.api.model.Constants
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.domain.PostsListInteractor

class HotVideoPostsInteractor(val bookId: Long): PostsListInteractor() {

    override fun getPostsStrategy(): ((Long?, ((List<Post>) -> Unit), ((RaltetroError) -> Unit)) -> Unit) = {
            from: Long?, onSuccess: (List<Post>) -> Unit, onFailure: (RaltetroError) -> Unit ->

            // first load
            val commentId = when (from == null) {
                // With a null from (the first load), page 1 is requested. Later loads send a null
                // page and use from as the lessThanId cursor.
                true -> 1L
                else -> null
            }

            postsServerRepository.loadBookPosts(
                    page = commentId,
                    lessThanId = from,
                    perPage = Constants.POSTS_LOAD_AMOUNT_IN_PAGE,
                    onSuccess = {posts ->
                        onSuccess(posts)
                    },
                    onFailure = {error ->
                        onFailure(error)
                    },
                    bookId = bookId
            )
    }
}
