/*
 * Builds a modifyUser call for one user and forwards the caller's field map as given, with values
 * that may be null.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class ModifyUserRequest(
        val token: String,
        val userId: Long,
        val params : Map<String, String?>
): BaseRequest<ResponseBody>() {
    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        return retrofit.create(ShippoesService::class.java).modifyUser(tokenForHeader(token), userId = userId, params = params)
    }
}
