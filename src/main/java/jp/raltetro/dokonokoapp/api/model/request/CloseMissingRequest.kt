/*
 * Closes the missing entry with the given id. The token goes in a Bearer authorization header, and
 * the raw response body is returned.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class CloseMissingRequest(val token: String,
                          val missingId: Long) : BaseRequest<ResponseBody>() {
    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        val service = retrofit.create(ShippoesService::class.java)
        return service.closeMissing(authorization = token.tokenForHeader(), missingId = missingId)
    }
}
