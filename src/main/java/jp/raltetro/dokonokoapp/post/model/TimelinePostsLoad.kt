/*
 * Fetches one page of timeline posts through GetPostsRequest with TimelinePostsParam and the
 * account's token; the request is sent when an instance is invoked with an AccountData.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.GetPostsRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

class TimelinePostsLoad(
    val serverPosts: ServerPosts,
    val page: Long?,
    val lessThanId: Long?,
    val perPage: Int,
    val onSuccess: (List<Post>) -> Unit,
    val onFailure: (RaltetroError) -> Unit,
) : (AccountData) -> Unit {
    override fun invoke(account: AccountData) {
        // Unlike the book and liked-post loads, the list passes through
        // LoadTimelinePostsSuccessHandler with this instance rather than reaching onSuccess
        // directly.
        HttpClient.send(
            GetPostsRequest(
                GetPostsRequest.TimelinePostsParam(page, lessThanId, perPage),
                account.token
            ),
            onSuccess = LoadTimelinePostsSuccessHandler(this),
            onFailure = LoadTimelinePostsErrorHandler(this)
        )
    }
}
