/*
 * Builds the Retrofit call that fetches one post, by numeric id or else by uuid, with the token
 * passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.PostResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetPostRequest(
    val postId: Long?,
    val uuid: String? = null,
    val token: String
) : BaseRequest<PostResponse>() {
    override fun getCall(retrofit: Retrofit): Call<PostResponse> {
        val service = retrofit.create(ShippoesService::class.java)
        // postId takes precedence when set; if it is null, uuid must be non-null or the !! throws
        // when getCall runs.
        return if (postId != null) {
            service.getPost(tokenForHeader(token), postId)
        } else {
            service.getPostWithUuid(tokenForHeader(token), uuid!!)
        }
    }
}
