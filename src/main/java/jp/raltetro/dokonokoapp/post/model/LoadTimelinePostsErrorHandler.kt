/*
 * Error callback for a timeline-posts load, built from the TimelinePostsLoad that holds that
 * request's arguments and callbacks.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

class LoadTimelinePostsErrorHandler (private val sender: TimelinePostsLoad) : (HttpError) -> Unit {
    override fun invoke(e: HttpError) {
        PublicTokenLoader.handleTokenError(e) {
            // This block repeats the request with the same page, lessThanId, perPage and
            // callbacks; a non-null handleTokenError result instead reaches onFailure as a
            // RaltetroError with its status code.
            sender.serverPosts.loadTimelinePosts(sender.page, sender.lessThanId, sender.perPage, sender.onSuccess, sender.onFailure)
        }?.let { se -> sender.onFailure(RaltetroError(se.statusCode)) }
    }
}
