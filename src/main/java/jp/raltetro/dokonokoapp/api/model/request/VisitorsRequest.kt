/*
 * Builds the Retrofit call that sends this client id and session token to the visitor login
 * endpoint, expecting a VisitorResponse.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.VisitorResponse
import retrofit2.Call
import retrofit2.Retrofit

class VisitorsRequest(val clientId: String, val sessionToken: String) : BaseRequest<VisitorResponse>() {
    override fun getCall(retrofit: Retrofit): Call<VisitorResponse> {
        // Map keys are the parameter names sent on the wire.
        val params = mapOf("client_id" to clientId, "token" to sessionToken)
        return retrofit.create(ShippoesService::class.java).loginAsVisitor(params)
    }
}
