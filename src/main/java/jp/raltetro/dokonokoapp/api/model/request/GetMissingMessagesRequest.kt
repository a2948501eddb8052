/*
 * Builds the Retrofit call that fetches the list of MissingMessageResponse items for the given
 * missingId, with the token passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.MissingMessageResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetMissingMessagesRequest(val token: String, val missingId: Long): BaseRequest<List<MissingMessageResponse>>() {

    override fun getCall(retrofit: Retrofit): Call<List<MissingMessageResponse>> {
        return retrofit.create(ShippoesService::class.java).getMissingMessages(tokenForHeader(token), missingId = missingId)
    }
}
