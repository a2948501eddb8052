/*
 * Deletes comment commentId on the server with the account's token once an instance is invoked
 * with an AccountData; until then it holds the id and callbacks.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.DeleteCommentRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

/**
 * 認証情報付きでコメント削除サーバAPI呼び出しを行う
 */
internal class DeleteCommentLoad(
    val posts: ServerPosts,
    val commentId: Long,
    val onSuccess: () -> Unit,
    val onFailure: (RaltetroError) -> Unit
) : (AccountData) -> Unit {

    override fun invoke(account: AccountData) {
        // Both outcomes go to handlers that receive this instance, not straight to onSuccess or
        // onFailure.
        HttpClient.send(
            DeleteCommentRequest(account.token, commentId),
            onSuccess = DeleteCommentSuccess(this), onFailure = DeleteCommentFailure(this)
        )
    }
}
