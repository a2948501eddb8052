/*
 * Blocks a user by sending the user id as the only parameter. The token goes in a Bearer
 * authorization header, and the raw response body is returned.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class BlockRequest(val token: String,
                   val userId: Long) : BaseRequest<ResponseBody>() {
    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        val service = retrofit.create(ShippoesService::class.java)
        return service.blockUser(authorization = token.tokenForHeader(), params = mapOf("user_id" to userId))
    }
}
