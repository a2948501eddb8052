/*
 * Handles a failed post deletion by passing the HttpError and a same-request retry to
 * PublicTokenLoader.handleTokenError.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

internal class DeletePostFailure(val outer: DeletePostLoad) : (HttpError) -> Unit {
    override fun invoke(error: HttpError) {
        // トークン関連エラーは新しいトークンを取得してサーバアクセスのやり直し
        PublicTokenLoader.handleTokenError(error) {
            // The retry passes outer's own callbacks, so its result reaches the same handlers.
            outer.posts.deletePost(outer.postId, outer.onSuccess, outer.onFailure)
        }?.let {
            outer.onFailure(RaltetroError(it.statusCode))
        }
    }
}
