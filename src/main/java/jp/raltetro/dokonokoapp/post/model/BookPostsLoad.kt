/*
 * Calls the server for one page of book bookId's posts with the account's token. An instance keeps
 * the arguments and callbacks until it is invoked with an AccountData, then sends the request
 * through HttpClient.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.GetPostsRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

/**
 * 認証情報付きで指定図鑑投稿リスト取得サーバAPI呼び出しを行う
 */
internal class BookPostsLoad(
    val posts: ServerPosts,
    val bookId: Long,
    val page: Long?,
    val lessThanId: Long?,
    val perPage: Int,
    val onSuccess: (List<Post>) -> Unit,
    val onFailure: (RaltetroError) -> Unit
) : (AccountData) -> Unit {

    override fun invoke(account: AccountData) {
        val request = GetPostsRequest(
            GetPostsRequest.BookPostsParam(bookId, page, lessThanId, perPage),
            account.token
        )
        // Posts reach onSuccess unchanged; failures go to LoadBookPostsFailure, which is handed
        // this instance.
        HttpClient.send(
            request,
            onSuccess = onSuccess, onFailure = LoadBookPostsFailure(this)
        )
    }
}
