/*
 * Handles a failed all-posts load by passing the HttpError and a retry of the same paged request
 * to PublicTokenLoader.handleTokenError.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

internal class LoadAllPostsFailure(val outer: AllPostsLoad) : (HttpError) -> Unit {
    override fun invoke(error: HttpError) {
        // トークン関連エラーは新しいトークンを取得してサーバアクセスのやり直し
        PublicTokenLoader.handleTokenError(error) {
            outer.posts.loadAllPosts(outer.page, outer.lessThanId, outer.perPage, outer.onSuccess, outer.onFailure)
        }?.let {
            // A null result from handleTokenError skips this report.
            outer.onFailure(RaltetroError(it.statusCode))
        }
    }
}
