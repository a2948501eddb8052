/*
 * Handles a failed post-modify request by giving the HttpError to
 * PublicTokenLoader.handleTokenError together with a lambda that repeats the same modifyPost call,
 * built from the fields held by outer.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

internal class ModifyPostErrorCallback(private val outer: ModifyPostLoad) :
    (HttpError) -> Unit {
    override fun invoke(t: HttpError) {
        // A non-null result from handleTokenError has its statusCode wrapped in a RaltetroError
        // for onFailure; a null result reports nothing here.
        PublicTokenLoader
            .handleTokenError(t) {
                with(outer) {
                    // The repeated call reuses outer's onSuccess and onFailure, so it reports
                    // through the same callbacks as the first request.
                    posts.modifyPost(
                        postId,
                        comment,
                        bookIds,
                        latitude,
                        longitude,
                        place,
                        onSuccess,
                        onFailure
                    )
                }
            }?.let { outer.onFailure.invoke(RaltetroError(it.statusCode)) }
    }
}
