package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpError

internal class LikePostFailure(val outer: LikePostLoad) : (HttpError) -> Unit {
    override fun invoke(error: HttpError) {
        // トークン関連エラーは新しいトークンを取得してサーバアクセスのやり直し
        PublicTokenLoader.handleTokenError(error) {
            // The same like value is passed again, so the retry repeats the same request rather
            // than flipping it.
            outer.posts.likePost(outer.like, outer.postId, outer.onSuccess, outer.onFailure)
        }?.let {
            // A non-null result from handleTokenError is turned into a RaltetroError by its
            // statusCode.
            outer.onFailure(RaltetroError(it.statusCode))
        }
    }
}
