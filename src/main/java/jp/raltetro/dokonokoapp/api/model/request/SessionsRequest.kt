/*
 * Builds the call that requests a session. It sends the client id, the HTTP method and the request
 * path as a map to ShippoesService.requestSession.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.SessionResponse
import retrofit2.Call
import retrofit2.Retrofit

class SessionsRequest (
        val clientId: String,
        val httpMethod: String,
        val requestPath: String
) : BaseRequest<SessionResponse>() {

    /**
     * No token or tokenForHeader value is passed; the map is the only argument of this call.
     */
    override fun getCall(retrofit: Retrofit): Call<SessionResponse> {
        return retrofit.create(ShippoesService::class.java).requestSession(
                mapOf(
                        "client_id" to clientId,
                        "http_method" to httpMethod,
                        "request_path" to requestPath
                )
        )
    }

}
