/*
 * Loads the all-posts list from the server and keeps a local copy of posts. getPostsStrategy gives
 * the base PostsListInteractor its loader. The cache methods run CachedPosts work through
 * DefaultDispatch.async, so callers get cached posts only through a callback and do not wait for
 * saves to finish.
 */
package jp.raltetro.dokonokoapp.usecase.allposts.domain

import jp.raltetro.dokonokoapp.api.model.Constants
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch
import jp.raltetro.dokonokoapp.post.domain.PostsListInteractor
import jp.raltetro.dokonokoapp.post.model.CachedPosts

class AllPostsInteractor: PostsListInteractor() {
    private val cacheRepository = CachedPosts()

    override fun getPostsStrategy(): (fromId: Long?, next: ((posts: List<Post>) -> Unit), failureCallback: ((RaltetroError) -> Unit)) -> Unit =
        { id, next, failureCallback ->
            this.postsServerRepository.loadAllPosts(
                page = if (id != null) {
                    // With a cursor id, paging uses lessThanId and page stays null. Without one,
                    // the first page is loaded. For example, id=500 gives page null and lessThanId
                    // 500, while a null id gives page 1 and lessThanId null.
                    null
                } else {
                    1
                },
                lessThanId = id,
                perPage = Constants.POSTS_LOAD_AMOUNT_IN_PAGE,
                onSuccess = next,
                onFailure = failureCallback
            )
        }

    /**
     * The callback never receives null. If the load yields null, completion throws
     * NullPointerException instead of calling back.
     */
    fun getCachedPosts(callback: (posts: List<Post>) -> Unit) {
        DefaultDispatch.async(
            closure = {
                this.cacheRepository.load()
            },
            completion = {
                callback(it ?: throw NullPointerException())
            }
        )
    }

    fun cachePosts(posts: List<Post>?, clear: Boolean = false) {
        // Null posts are ignored entirely, so clear=true has no effect and no reset happens.
        posts?.let {
            DefaultDispatch.async (
                closure = {
                    if (clear) {
                        // Reset and save run in the same closure, so the reset always happens
                        // before the save.
                        this.cacheRepository.reset()
                    }
                    this.cacheRepository.save(it)
                },
                completion = null
            )
        }
    }

    fun clearCachedPosts() {
        DefaultDispatch.async(
            closure = {
                this.cacheRepository.reset()
            },
            completion = null
        )
    }
}
