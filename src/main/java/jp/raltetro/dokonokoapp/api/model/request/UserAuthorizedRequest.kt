/*
 * Builds the call that reports a user authorization. It sends the claim and the visitor id in a
 * parameter map and gets back the resulting user as a UserResponse.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.UserResponse
import retrofit2.Call
import retrofit2.Retrofit

class UserAuthorizedRequest(
        val token: String,
        val visitorId: String,
        val claim: String
) : BaseRequest<UserResponse>() {

    /**
     * The visitorId property is sent under the key "visitor_id". Changing either key string here
     * changes what the service receives.
     */
    override fun getCall(retrofit: Retrofit): Call<UserResponse> {
        return retrofit.create(ShippoesService::class.java).userAuthorized(
                tokenForHeader(token),
                params = mapOf(
                        "claim" to claim,
                        "visitor_id" to visitorId
                )
        )
    }

}
