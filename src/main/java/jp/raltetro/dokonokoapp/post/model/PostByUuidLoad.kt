/*
 * Fetches a single post by uuid with the account's token when an instance is invoked with an
 * AccountData.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.GetPostRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

class PostByUuidLoad(
    val serverPosts: ServerPosts,
    val uuid: String,
    val onSuccess: (Post) -> Unit,
    val onFailure: (RaltetroError) -> Unit
) : (AccountData) -> Unit {
    override fun invoke(account: AccountData) {
        // Uses the GetPostRequest that PostByIdLoad uses, with postId given as null and uuid set;
        // the outcome goes to handlers that each receive this instance.
        HttpClient.send(
            GetPostRequest(
                postId = null,
                uuid = uuid,
                token = account.token
            ),
            onSuccess = LoadPostByUuidSuccessHandler(this),
            onFailure = LoadPostByUuidErrorHandler(this)
        )
    }
}
