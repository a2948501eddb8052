/*
 * Builds the call that registers a registration token with the service for the signed-in user, and
 * returns the raw ResponseBody.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class PostRegistrationTokenRequest(
        val token: String,
        val registrationToken: String
) : BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        // The map key "token" carries registrationToken. The session token travels separately,
        // through tokenForHeader.
        return retrofit.create(ShippoesService::class.java).postRegistrationToken(
                tokenForHeader(token),
                params = mapOf("token" to registrationToken))
    }

}
