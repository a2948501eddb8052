/*
 * Prepares the call that deletes a comment by ID, with the token passed through tokenForHeader;
 * the reply is kept as an unparsed ResponseBody.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: コメントの削除
 */
class DeleteCommentRequest(val token: String,
                           val commentId: Long) : BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        return retrofit.create(ShippoesService::class.java)
                .deleteComment(tokenForHeader(token), commentId = commentId)
    }
}
