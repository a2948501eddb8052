/*
 * Base for post list loaders that hold server and local post repositories. It sends each getPosts
 * call to a strategy function that a subclass supplies.
 */
package jp.raltetro.dokonokoapp.post.domain

import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.model.LocalPosts
import jp.raltetro.dokonokoapp.post.model.ServerPosts

open class PostsListInteractor {

    protected val postsServerRepository = ServerPosts()
    protected val postsLocalRepository = LocalPosts()

    fun getPosts(from: Long?,
                 onSuccess: ((List<Post>) -> Unit),
                 onFailure: (RaltetroError) -> Unit) {
        // The strategy is fetched again on every call, so an override can choose it at that
        // moment.
        getPostsStrategy().invoke(from, onSuccess, onFailure)
    }

    protected open fun getPostsStrategy(): (Long?, ((List<Post>) -> Unit), (RaltetroError) -> Unit) -> Unit {
        // Subclasses must override this method; the base version throws, so getPosts fails unless
        // a subclass overrides it.
        throw IllegalStateException("getPostsStrategy has not implemented.")
    }
}
