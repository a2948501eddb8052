/*
 * Builds the call that shares an existing post, identified by postId, using the per-network
 * settings in SharePostParams.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class SharePostRequest(
        val token: String,
        val postId: Long,
        val params: SharePostParams
) : BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        // params is passed on whole, as a SharePostParams object, rather than built into a map
        // here.
        return retrofit.create(ShippoesService::class.java).sharePost(
                tokenForHeader(token),
                postId = postId,
                params = params
        )
    }

}
