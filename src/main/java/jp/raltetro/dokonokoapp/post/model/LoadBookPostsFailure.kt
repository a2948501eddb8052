/*
 * Handles a failed load of a book's posts by passing the HttpError and a retry to
 * PublicTokenLoader.handleTokenError.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

internal class LoadBookPostsFailure(val outer: BookPostsLoad) : (HttpError) -> Unit {
    override fun invoke(error: HttpError) {
        // トークン関連エラーは新しいトークンを取得してサーバアクセスのやり直し
        PublicTokenLoader.handleTokenError(error) {
            // The retry repeats the request with outer's bookId, page, lessThanId, perPage and
            // callbacks.
            outer.posts.loadBookPosts(
                outer.bookId, outer.page, outer.lessThanId, outer.perPage,
                outer.onSuccess, outer.onFailure
            )
        }?.let {
            outer.onFailure(RaltetroError(it.statusCode))
        }
    }
}
