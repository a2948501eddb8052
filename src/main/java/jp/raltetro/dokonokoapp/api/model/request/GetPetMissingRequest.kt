/*
 * Builds the Retrofit call that fetches a single MissingResponse looked up by petId instead of by
 * missingId.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.MissingResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetPetMissingRequest(val token: String, val petId: Long): BaseRequest<MissingResponse>() {

    override fun getCall(retrofit: Retrofit): Call<MissingResponse> {
        return retrofit.create(ShippoesService::class.java).getPetMissing(tokenForHeader(token), petId = petId)
    }
}
