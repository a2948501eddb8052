/*
 * Fetches a single post by postId with the account's token when an instance is invoked with an
 * AccountData.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.GetPostRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

class PostByIdLoad(
    val serverPosts: ServerPosts,
    val postId: Long,
    val onSuccess: (Post) -> Unit,
    val onFailure: (RaltetroError) -> Unit
) : (AccountData) -> Unit {
    override fun invoke(account: AccountData) {
        // Named arguments leave GetPostRequest's other parameters at their defaults. Both handlers
        // get this instance, unlike the list loads that pass onSuccess straight through.
        HttpClient.send(
            GetPostRequest(
                postId = postId,
                token = account.token
            ),
            onSuccess = LoadPostByIdSuccessHandler(this),
            onFailure = LoadPostByIdErrorHandler(this)
        )
    }
}
