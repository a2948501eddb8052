/*
 * Creates a missing entry. The caller builds the whole parameter map, which is passed on unchanged
 * with a Bearer authorization header, and the reply is parsed as MissingResponse.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.MissingResponse
import retrofit2.Call
import retrofit2.Retrofit

class CreateMissingRequest(val token: String,
                           val params: Map<String, String>) : BaseRequest<MissingResponse>() {
    override fun getCall(retrofit: Retrofit): Call<MissingResponse> {
        val service = retrofit.create(ShippoesService::class.java)
        return service.createMissing(authorization = token.tokenForHeader(), params = params)
    }
}
