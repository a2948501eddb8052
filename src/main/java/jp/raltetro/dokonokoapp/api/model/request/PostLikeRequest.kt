/*
 * Picks between liking and unliking one post from the like flag and returns the matching service
 * call.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class PostLikeRequest(
        val token: String,
        val postId: Long,
        val like: Boolean
): BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        val service = retrofit.create(ShippoesService::class.java)

        // true selects likePost and false selects unlikePost. Both calls get the same token and
        // postId.
        return if (like) {
            service.likePost(tokenForHeader(token), postId = postId)
        } else {
            service.unlikePost(tokenForHeader(token), postId = postId)
        }
    }

}
