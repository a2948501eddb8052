/*
 * Builds one all-posts page request when invoked with an account, and sends it with that account's
 * token. Both outcomes go to wrapper objects given this instance, so they can read its paging
 * values and callbacks.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.GetPostsRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

/**
 * 認証情報付きで全図鑑投稿リスト取得サーバAPI呼び出しを行う
 */
internal class AllPostsLoad(
    val posts: ServerPosts,
    val page: Long?,
    val lessThanId: Long?,
    val perPage: Int,
    val onSuccess: (List<Post>) -> Unit,
    val onFailure: (RaltetroError) -> Unit
) : (AccountData) -> Unit {

    /**
     * Each call builds and sends a fresh request, so invoking this object again repeats the same
     * query.
     */
    override fun invoke(account: AccountData) {
        // page and lessThanId may be null. They go into AllPostsParam as given, with no default
        // applied here.
        val request = GetPostsRequest(
            GetPostsRequest.AllPostsParam(page, lessThanId, perPage),
            account.token
        )
        // onSuccess and onFailure are not handed to send directly; the outcome reaches the
        // wrappers built from this object instead.
        HttpClient.send(
            request,
            onSuccess = LoadAllPostsSuccess(this), onFailure = LoadAllPostsFailure(this)
        )
    }
}
