/*
 * Sends a new comment text for post postId with the account's token when an instance is invoked
 * with an AccountData. Both callback objects get this instance, so the error path can resend the
 * same edit.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.ModifyPostCommentRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

internal class ModifyCommentLoad(
    val posts: ServerPosts,
    val postId: Long,
    val comment: String?,
    val onSuccess: () -> Unit,
    val onFailure: (RaltetroError) -> Unit,
) : (AccountData) -> Unit {
    override fun invoke(account: AccountData) {
        val request = ModifyPostCommentRequest(account.token, postId, comment)
        // The success callback ignores the response body and only calls onSuccess.
        HttpClient.send(
            request,
            true,
            ModifyCommentSuccessCallback(this),
            ModifyCommentErrorCallback(this)
        )
    }
}
