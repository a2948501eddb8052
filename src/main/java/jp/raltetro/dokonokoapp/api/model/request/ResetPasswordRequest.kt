/*
 * Builds the password-reset call. It sends the session token, the email address and the client id
 * together in one parameter map.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.Constants
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class ResetPasswordRequest(
        val sessionToken: String,
        val email: String
) : BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        // Unlike most requests here, no tokenForHeader argument is passed. Constants.clientId() is
        // read again each time getCall runs.
        return retrofit.create(ShippoesService::class.java).resetPassword(
                params = mapOf(
                        "token" to sessionToken,
                        "email" to email,
                        "client_id" to Constants.clientId()
                ))
    }

}
