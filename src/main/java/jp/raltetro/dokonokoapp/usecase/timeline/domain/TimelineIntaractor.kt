/*
 * Supplies the timeline's loading strategy to the shared posts-list logic. It returns a lambda
 * that requests timeline posts from postsServerRepository with the fixed page size, and relays the
 * results to the caller's callbacks.
 */
package jp.raltetro.dokonokoapp.usecase.timeline.domain

import jp.raltetro.dokonokoapp.api.model.Constants
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.domain.PostsListInteractor

class TimelineIntaractor : PostsListInteractor() {

    /**
     * With a cursor, page is sent as null; for example, after = 42 sends (null, 42,
     * POSTS_LOAD_AMOUNT_IN_PAGE).
     */
    override fun getPostsStrategy() = { after: Long?, onSuccess: (List<Post>) -> Unit,
                                        onFailure: (RaltetroError) -> Unit  ->
        // Without a cursor the first page is requested
        postsServerRepository.loadTimelinePosts(
                if (after == null) 1L else null,
                after,
                Constants.POSTS_LOAD_AMOUNT_IN_PAGE,
                onSuccess = { onSuccess(it) },
                onFailure = { onFailure(it) }
        )
    }
}
