/*
 * Defines how posts and their comments are fetched. Results come back through an onSuccess
 * callback and errors as a RaltetroError through onFailure, since every method returns Unit. The
 * list loaders share one paging shape: an optional page number, an optional lessThanId bound and a
 * page size.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.model.Comment
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post

interface PostsRepository {
    fun loadAllPosts(page: Long?,
                     lessThanId: Long?,
                     perPage: Int,
                     onSuccess: (posts: List<Post>) -> Unit,
                     onFailure: (e: RaltetroError) -> Unit)
    
    fun loadTimelinePosts(page: Long?,
                          lessThanId: Long?,
                          perPage: Int,
                          onSuccess: (posts: List<Post>) -> Unit,
                          onFailure: (e: RaltetroError) -> Unit)
    
    fun loadBookPosts(bookId: Long,
                      page: Long?,
                      lessThanId: Long?,
                      perPage: Int,
                      onSuccess: (posts: List<Post>) -> Unit,
                      onFailure: (e: RaltetroError) -> Unit)

    fun loadLikedPosts(page: Long?,
                       lessThanId: Long?,
                       perPage: Int,
                       onSuccess: (posts: List<Post>) -> Unit,
                       onFailure: (e: RaltetroError) -> Unit)

    /**
     * loadPost is overloaded on a numeric postId and a String uuid; the argument's type alone
     * picks which lookup runs.
     */
    fun loadPost(postId: Long,
                 onSuccess: (post: Post) -> Unit,
                 onFailure: (e: RaltetroError) -> Unit)

    fun loadPost(uuid: String,
                 onSuccess: (post: Post) -> Unit,
                 onFailure: (e: RaltetroError) -> Unit)

    /**
     * Unlike the other paged loaders, perPage is nullable here.
     */
    fun loadCommentsOfPost(postId: Long,
                           page: Long?,
                           lessThanId: Long?,
                           perPage: Int?,
                           onSuccess: (comments: List<Comment>) -> Unit,
                           onFailure: (e: RaltetroError) -> Unit)
}
