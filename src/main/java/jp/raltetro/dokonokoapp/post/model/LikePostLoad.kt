/*
 * Sends the like flag for post postId, with the account's token, when an instance is invoked with
 * an AccountData.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.PostLikeRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

/**
 * 認証情報付きで「いいね」サーバAPI呼び出しを行う
 */
internal class LikePostLoad(
    val posts: ServerPosts,
    val postId: Long,
    val like: Boolean,
    val onSuccess: () -> Unit,
    val onFailure: (RaltetroError) -> Unit
) : (AccountData) -> Unit {

    override fun invoke(account: AccountData) {
        // The outcome goes to LikePostSuccess or LikePostFailure, each handed this instance with
        // its postId, like flag and callbacks.
        HttpClient.send(
            PostLikeRequest(account.token, postId, like),
            onSuccess = LikePostSuccess(this), onFailure = LikePostFailure(this)
        )
    }
}
