/*
 * Prepares the call that deletes a post by ID, with the token passed through tokenForHeader; the
 * reply stays an unparsed ResponseBody.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: 投稿の削除
 */
class DeletePostRequest(val token: String,
                        val postId: Long) : BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        return retrofit.create(ShippoesService::class.java)
                .deletePost(tokenForHeader(token), postId = postId)
    }
}
