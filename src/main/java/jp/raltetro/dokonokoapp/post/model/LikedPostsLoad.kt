/*
 * Fetches one page of posts through GetPostsRequest with LikedPostsParam and the account's token;
 * the request is sent when an instance is invoked with an AccountData.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.GetPostsRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

class LikedPostsLoad(
    val serverPosts: ServerPosts,
    val page: Long?,
    val lessThanId: Long?,
    val perPage: Int,
    val onSuccess: (List<Post>) -> Unit,
    val onFailure: (RaltetroError) -> Unit,
) : (AccountData) -> Unit {
    override fun invoke(account: AccountData) {
        // page, lessThanId and perPage go in as given, nulls included. The list reaches onSuccess
        // unchanged, and errors go to LoadLikedPostsErrorHandler with this instance.
        HttpClient.send(
            GetPostsRequest(
                GetPostsRequest.LikedPostsParam(page, lessThanId, perPage),
                account.token
            ),
            onSuccess = onSuccess,
            onFailure = LoadLikedPostsErrorHandler(this)
        )
    }
}
