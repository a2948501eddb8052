/*
 * Builds the Retrofit call for one page of a post's comments, forwarding postId and the paging
 * values to getPostComments unchanged.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.CommentResponse
import retrofit2.Call
import retrofit2.Retrofit

/**
 * page, lessThanId and perPage are all nullable here, unlike GetNotificationsRequest, where
 * perPage is required. Any nulls are passed on as they are.
 */
class GetPostCommentsRequest(val token: String,
                             val postId: Long,
                             val page: Long?,
                             val lessThanId: Long?,
                             val perPage: Int?): BaseRequest<List<CommentResponse>>() {

    override fun getCall(retrofit: Retrofit): Call<List<CommentResponse>> {
        return retrofit.create(ShippoesService::class.java).getPostComments(tokenForHeader(token),
                postId = postId,
                page = page,
                lessThanId = lessThanId,
                perPage = perPage)
    }
}
