package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.GetPostRequest
import jp.raltetro.dokonokoapp.api.model.response.PostResponse
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

class LoadPostByUuidSender(
    val serverPosts: ServerPosts,
    val uuid: String,
    val onSuccess: (PostResponse) -> Unit,
    val onFailure: (RaltetroError) -> Unit
) : (AccountData) -> Unit {
    override fun invoke(account: AccountData) {
        // postId is set to null explicitly, so the request is identified by uuid alone. The token
        // comes from the account passed to invoke.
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
