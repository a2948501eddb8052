/*
 * Deletes post postId on the server with the account's token; the request is sent when an instance
 * is invoked with an AccountData.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.DeletePostRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

/**
 * 認証情報付きで投稿削除サーバAPI呼び出しを行う
 */
internal class DeletePostLoad(
    val posts: ServerPosts,
    val postId: Long,
    val onSuccess: () -> Unit,
    val onFailure: (RaltetroError) -> Unit
) : (AccountData) -> Unit {

    override fun invoke(account: AccountData) {
        // DeletePostSuccess and DeletePostFailure each get this instance, so they can reach posts,
        // postId and both callbacks.
        HttpClient.send(
            DeletePostRequest(account.token, postId),
            onSuccess = DeletePostSuccess(this), onFailure = DeletePostFailure(this)
        )
    }
}
