/*
 * Shares post postId with the given SharePostParams, using the account's token, when an instance
 * is invoked with an AccountData.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.SharePostParams
import jp.raltetro.dokonokoapp.api.model.request.SharePostRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

internal class SharePostLoad(
    val posts: ServerPosts,
    val postId: Long,
    val params: SharePostParams,
    val onSuccess: () -> Unit,
    val onFailure: (RaltetroError) -> Unit,
) :
    (AccountData) -> Unit {
    override fun invoke(account: AccountData) {
        // Both outcomes go to callback objects holding this instance, so the error path can reach
        // posts, postId and params.
        val request = SharePostRequest(account.token, postId, params)
        // the boolean flag keeps its default value here
        HttpClient.send(
            request,
            onSuccess = SharePostSuccessCallback(this),
            onFailure = SharePostErrorCallback(this)
        )
    }
}
