/*
 * Sends an edit of post postId (comment, book ids, coordinates and place) with the account's token
 * when an instance is invoked with an AccountData.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.ModifyPostRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

internal class ModifyPostLoad(
    val posts: ServerPosts,
    val postId: Long,
    val comment: String?,
    val bookIds: List<Long>,
    val latitude: Double?,
    val longitude: Double?,
    val place: String?,
    val onSuccess: () -> Unit,
    val onFailure: (RaltetroError) -> Unit,
) : (AccountData) -> Unit {
    override fun invoke(account: AccountData) {
        // Nullable fields are passed on as null, not replaced with defaults here.
        val request =
            ModifyPostRequest(
                account.token,
                postId,
                comment,
                bookIds,
                latitude,
                longitude,
                place
            )
        // Same call shape as ModifyCommentLoad: the positional true, then callbacks that each
        // receive this instance.
        HttpClient.send(
            request,
            true,
            ModifyPostSuccessCallback(this),
            ModifyPostErrorCallback(this)
        )
    }
}
