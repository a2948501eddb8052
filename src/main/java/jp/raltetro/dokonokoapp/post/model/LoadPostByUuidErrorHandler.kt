/*
 * Error callback for a post-by-uuid load, built from the PostByUuidLoad that holds the uuid and
 * callbacks.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

class LoadPostByUuidErrorHandler (private val sender: PostByUuidLoad) : (HttpError) -> Unit {
    override fun invoke(e: HttpError) {
        PublicTokenLoader.handleTokenError(e) {
            // This block re-requests the same uuid with the original callbacks; a non-null
            // handleTokenError result goes to onFailure as a RaltetroError carrying its status
            // code.
            sender.serverPosts.loadPost(sender.uuid, sender.onSuccess, sender.onFailure)
        }?.let { se -> sender.onFailure(RaltetroError(se.statusCode)) }
    }
}
