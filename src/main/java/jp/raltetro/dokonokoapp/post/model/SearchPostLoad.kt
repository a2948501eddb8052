/*
 * Searches one page of posts around latitude and longitude, bounded by within, with the account's
 * token, when an instance is invoked with an AccountData.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.SearchPostsRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

internal class SearchPostLoad(
    val posts: ServerPosts,
    val page: Long?,
    val lessThanId: Long?,
    val perPage: Int,
    val latitude: Double,
    val longitude: Double,
    val within: Int,
    val onSuccess: (List<Post>) -> Unit,
    val onFailure: (RaltetroError) -> Unit,
) : (AccountData) -> Unit {
    /**
     * Results reach onSuccess unchanged; errors go to SearchPostErrorCallback, which gets this
     * instance with every search argument.
     */
    override fun invoke(account: AccountData) {
        val request =
            SearchPostsRequest(account.token, page, lessThanId, perPage, latitude, longitude, within)
        // the boolean flag keeps its default value here
        HttpClient.send(
            request,
            onSuccess = onSuccess,
            onFailure = SearchPostErrorCallback(this)
        )
    }
}
