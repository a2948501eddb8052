/*
 * Handles a failed post search by giving the HttpError to PublicTokenLoader.handleTokenError with
 * a lambda that repeats searchPost using the request values held by outer.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

internal class SearchPostErrorCallback(
    private val outer: SearchPostLoad,
) : (HttpError) -> Unit {
    override fun invoke(t: HttpError) {
        // Only a non-null result reaches onFailure, as a RaltetroError built from its statusCode.
        PublicTokenLoader
            .handleTokenError(t) {
                with(outer) {
                    // Paging values page, lessThanId and perPage are passed on unchanged, so the
                    // repeated search asks for the same page.
                    posts.searchPost(
                        page,
                        lessThanId,
                        perPage,
                        latitude,
                        longitude,
                        within,
                        onSuccess,
                        onFailure
                    )
                }
            }?.let { outer.onFailure.invoke(RaltetroError(it.statusCode)) }
    }
}
