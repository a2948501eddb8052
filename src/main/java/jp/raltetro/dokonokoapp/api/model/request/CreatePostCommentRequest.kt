/*
 * Posts a comment on the post with the given id, optionally as a reply to a user.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.CommentResponse
import retrofit2.Call
import retrofit2.Retrofit

class CreatePostCommentRequest(
        val token: String,
        val postId: Long,
        val comment: String,
        val replyTo: Long?) : BaseRequest<CommentResponse>() {

    override fun getCall(retrofit: Retrofit): Call<CommentResponse> {
        val service = retrofit.create(ShippoesService::class.java)
        // The map is mutable so that reply_user_id is added only when replyTo is non-null. When
        // replyTo is null, only description is sent.
        val params = mutableMapOf("description" to comment)
        replyTo?.let {
            params.put("reply_user_id", it.toString())
        }
        return service.createPostComment(authorization = token.tokenForHeader(), postId = postId, params = params)
    }
}
