/*
 * Error callback for a post-by-id load, built from the PostByIdLoad that holds the id and
 * callbacks.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

class LoadPostByIdErrorHandler (private val sender: PostByIdLoad) : (HttpError) -> Unit {
    override fun invoke(e: HttpError) {
        PublicTokenLoader.handleTokenError(e) {
            // This block re-requests the same postId with the original callbacks; a non-null
            // handleTokenError result goes to onFailure as a RaltetroError carrying its status
            // code.
            sender.serverPosts.loadPost(sender.postId, sender.onSuccess, sender.onFailure)
        }?.let { se -> sender.onFailure(RaltetroError(se.statusCode)) }
    }
}
