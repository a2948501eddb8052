package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

internal class LoadCommentsOfPostErrorHandler(val outer: CommentsOfPostLoad) : (HttpError) -> Unit {
    override fun invoke(error: HttpError) {
        // トークン関連エラーは新しいトークンを取得してサーバアクセスのやり直し
        PublicTokenLoader.handleTokenError(error) {
            // The retry repeats the comment request for the same postId and paging values, using
            // the original callbacks.
            outer.serverPosts.loadCommentsOfPost(
                outer.postId, outer.page, outer.lessThanId, outer.perPage,
                outer.onSuccess, outer.onFailure
            )
        }?.let {
            // Only a non-null result from handleTokenError reaches onFailure, as a RaltetroError
            // built from its statusCode.
            outer.onFailure(RaltetroError(it.statusCode))
        }
    }
}
