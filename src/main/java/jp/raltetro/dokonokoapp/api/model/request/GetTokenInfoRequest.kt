/*
 * Builds the Retrofit call that fetches information about an access token.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.TokenInfoResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetTokenInfoRequest(val accessToken: String) : BaseRequest<TokenInfoResponse>() {
    override fun getCall(retrofit: Retrofit): Call<TokenInfoResponse> {
        // The raw accessToken goes as a named argument, without going through tokenForHeader.
        return retrofit.create(ShippoesService::class.java).getTokenInfo(
            accessToken = accessToken
        )
    }
}
