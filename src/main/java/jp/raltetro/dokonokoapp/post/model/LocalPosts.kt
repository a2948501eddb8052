/*
 * Implements PostsRepository with override bodies that are all empty. Each returns at once without
 * reading its arguments and without calling onSuccess or onFailure, so a caller waiting on either
 * callback receives neither.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.model.Comment
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post

class LocalPosts: PostsRepository {
    override fun loadAllPosts(
        page: Long?,
        lessThanId: Long?,
        perPage: Int,
        onSuccess: (posts: List<Post>) -> Unit,
        onFailure: (e: RaltetroError) -> Unit
    ) {

    }

    override fun loadTimelinePosts(
        page: Long?,
        lessThanId: Long?,
        perPage: Int,
        onSuccess: (posts: List<Post>) -> Unit,
        onFailure: (e: RaltetroError) -> Unit
    ) {

    }

    override fun loadBookPosts(
        bookId: Long,
        page: Long?,
        lessThanId: Long?,
        perPage: Int,
        onSuccess: (posts: List<Post>) -> Unit,
        onFailure: (e: RaltetroError) -> Unit
    ) {

    }

    override fun loadLikedPosts(
        page: Long?,
        lessThanId: Long?,
        perPage: Int,
        onSuccess: (posts: List<Post>) -> Unit,
        onFailure: (e: RaltetroError) -> Unit
    ) {

    }

    /**
     * The interface declares loadPost twice, once on a Long id and once on a String uuid, so both
     * overloads are overridden separately.
     */
    override fun loadPost(postId: Long, onSuccess: (post: Post) -> Unit, onFailure: (e: RaltetroError) -> Unit) {

    }

    override fun loadPost(uuid: String, onSuccess: (post: Post) -> Unit, onFailure: (e: RaltetroError) -> Unit) {

    }

    override fun loadCommentsOfPost(
        postId: Long,
        page: Long?,
        lessThanId: Long?,
        perPage: Int?,
        onSuccess: (comments: List<Comment>) -> Unit,
        onFailure: (e: RaltetroError) -> Unit
    ) {

    }
}
