/*
 * Builds a modifyMissing call for one missing entry, chosen by missingId, and forwards the
 * caller's field map as given.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class ModifyMissingRequest(
        val token: String,
        val missingId : Long,
        val params : Map<String, String>
): BaseRequest<ResponseBody>() {
    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        // Each call creates a new service proxy from the Retrofit instance, and nothing is cached
        // between calls.
        return retrofit.create(ShippoesService::class.java).modifyMissing(tokenForHeader(token), missingId = missingId, params = params)
    }
}
