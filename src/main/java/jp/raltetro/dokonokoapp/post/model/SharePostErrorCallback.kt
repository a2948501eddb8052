/*
 * Handles a failed post share by giving the HttpError to PublicTokenLoader.handleTokenError with a
 * lambda that repeats sharePost using outer's postId, params and callbacks.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

internal class SharePostErrorCallback(
    private val outer: SharePostLoad,
) : (HttpError) -> Unit {
    override fun invoke(t: HttpError) {
        // A non-null result becomes a RaltetroError for onFailure; a null result reports nothing.
        PublicTokenLoader
            .handleTokenError(t) {
                with(outer) {
                    posts.sharePost(postId, params, onSuccess, onFailure)
                }
            }?.let { outer.onFailure.invoke(RaltetroError(it.statusCode)) }
    }
}
