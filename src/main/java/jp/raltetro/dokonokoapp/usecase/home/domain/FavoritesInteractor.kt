/*
 * Gives the posts-list base class a strategy that loads liked posts from the server repository in
 * fixed-size pages and passes results and errors straight to the caller.
 */
package jp.raltetro.dokonokoapp.usecase.home.domain

import jp.raltetro.dokonokoapp.api.model.Constants
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.domain.PostsListInteractor

class FavoritesInteractor : PostsListInteractor() {

    /**
     * When a start position is given, the page argument becomes null, so only that position drives
     * the load.
     */
    override fun getPostsStrategy(): (startPage: Long?, onSuccess: (List<Post>) -> Unit, onFailure: (RaltetroError) -> Unit) -> Unit =
        { startPage, onSuccess, onFailure ->
            // Without a start position the first page is requested
            postsServerRepository.loadLikedPosts(
                    if (startPage == null) 1L else null,
                    startPage,
                    Constants.POSTS_LOAD_AMOUNT_IN_PAGE,
                    { onSuccess(it) },
                    { onFailure(it) }
            )
        }

}
