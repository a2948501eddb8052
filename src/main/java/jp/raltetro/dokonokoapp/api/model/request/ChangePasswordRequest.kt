/*
 * Changes a password. The renew token is passed to the service on its own, while the new password,
 * the client id and the session token go in the parameter map.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.Constants
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class ChangePasswordRequest(val sessionToken: String,
                            val renewToken: String,
                            val password: String
):BaseRequest<ResponseBody>(){
    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        val service = retrofit.create(ShippoesService::class.java)
        return service.changePassword(renewToken = renewToken, params = mapOf("password" to password, "client_id" to Constants.clientId(), "token" to sessionToken))
    }
}
