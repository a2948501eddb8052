/*
 * Builds the Retrofit call that fetches a single MissingResponse for the given missingId, with the
 * token passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.MissingResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetMissingRequest(val token: String, val missingId: Long): BaseRequest<MissingResponse>() {

    override fun getCall(retrofit: Retrofit): Call<MissingResponse> {
        return retrofit.create(ShippoesService::class.java).getMissing(tokenForHeader(token), missingId = missingId)
    }
}
