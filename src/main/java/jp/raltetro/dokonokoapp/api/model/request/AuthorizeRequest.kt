/*
 * Requests authorization and builds an AuthorizationResponse. getCall sends the authorize call,
 * where response type, redirect URI and scope default to token, an out-of-band URI and public.
 * onResponse then reads access_token from the query string of the request that produced the
 * response, not from the body, and takes resourceOwnerId from the body.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.AuthorizationResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit

class AuthorizeRequest(
        val clientId: String,
        val visitorId: String? = null,
        val claim: String? = null,
        val responseType: String = "token",
        val redirectUri: String = "urn:ietf:wg:oauth:2.0:oob",
        val scope: String = "public"
) : BaseRequest<AuthorizationResponse>() {
    override fun getCall(retrofit: Retrofit): Call<AuthorizationResponse> {
        val service: ShippoesService = retrofit.create(ShippoesService::class.java)
        return service.authorize(clientId = clientId, visitorId = visitorId, claim = claim, responseType = responseType, redirectUri = redirectUri, scope = scope)
    }

    override fun onResponse(response: Response<AuthorizationResponse>): AuthorizationResponse {
        val token = response.raw().request().url().queryParameter("access_token")
        // Throws if the body is null, as Retrofit leaves it on an error status.
        val resourceOwnerId = response.body()!!.resourceOwnerId
        return AuthorizationResponse(resourceOwnerId, token)
    }
}
