/*
 * Builds the Retrofit call for a list of MissingResponse items at a latitude and longitude,
 * forwarding each value to getMissings.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.MissingResponse
import retrofit2.Call
import retrofit2.Retrofit

/**
 * within may be null, and it is passed on as null without any default.
 */
class GetMissingsRequest(val token: String, val latitude: Double, val longitude: Double, val within: Int?): BaseRequest<List<MissingResponse>>() {

    override fun getCall(retrofit: Retrofit): Call<List<MissingResponse>> {
        return retrofit.create(ShippoesService::class.java).getMissings(tokenForHeader(token), latitude = latitude, longitude = longitude, within = within)
    }
}
