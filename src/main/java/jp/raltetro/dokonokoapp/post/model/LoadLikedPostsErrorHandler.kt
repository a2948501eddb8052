/*
 * Error callback for a liked-posts load, built from the LikedPostsLoad that holds that request's
 * arguments and callbacks.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

class LoadLikedPostsErrorHandler (private val sender: LikedPostsLoad) : (HttpError) -> Unit {
    override fun invoke(e: HttpError) {
        PublicTokenLoader.handleTokenError(e) {
            // This block repeats the request with the same page, lessThanId, perPage and
            // callbacks, so a repeat reports to the original caller; a non-null handleTokenError
            // result instead reaches onFailure as its status code.
            sender.serverPosts.loadLikedPosts(sender.page, sender.lessThanId, sender.perPage, sender.onSuccess, sender.onFailure)
        }?.let { se -> sender.onFailure(RaltetroError(se.statusCode)) }
    }
}
