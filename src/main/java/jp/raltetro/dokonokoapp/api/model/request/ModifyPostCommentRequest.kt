/*
 * Builds a modifyPostComment call for one post and wraps the description in a
 * ModifyPostCommentParams body.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class ModifyPostCommentRequest(
    val token: String,
    val postId : Long,
    val description : String?
): BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        val service = retrofit.create(ShippoesService::class.java)
        // takeIf maps an empty description to null, so both "" and null send a null description.
        return service.modifyPostComment(
            token = tokenForHeader(token),
            postId = postId,
            params = ModifyPostCommentParams(
                description = description.takeIf { !it.isNullOrEmpty() }
            )
        )
    }
}
