/*
 * Fetches one page of comments on post postId with the account's token once an instance is invoked
 * with an AccountData; perPage may be null here and is passed on as given.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.model.request.GetPostCommentsRequest
import jp.raltetro.dokonokoapp.model.Comment
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

class CommentsOfPostLoad(
    val serverPosts: ServerPosts,
    val postId: Long,
    val page: Long?,
    val lessThanId: Long?,
    val perPage: Int?,
    val onSuccess: (List<Comment>) -> Unit,
    val onFailure: (RaltetroError) -> Unit,
) : (AccountData) -> Unit {
    override fun invoke(account: AccountData) {
        // On a token error, LoadCommentsOfPostErrorHandler calls serverPosts.loadCommentsOfPost
        // again with these same fields. When handleTokenError returns an error instead, onFailure
        // gets a RaltetroError built from its statusCode.
        HttpClient.send(
            GetPostCommentsRequest(
                account.token, postId,
                page, lessThanId, perPage
            ),
            onFailure = LoadCommentsOfPostErrorHandler(this),
            onSuccess = onSuccess
        )
    }
}
