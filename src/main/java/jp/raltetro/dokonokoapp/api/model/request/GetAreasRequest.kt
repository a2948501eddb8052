/*
 * Prepares the call that lists areas around a point. Latitude and longitude are required, the
 * optional within value is passed as it is, even when null, and the token goes through
 * tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.AreasResponse

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: 重複エリアの一覧取得
 */
class GetAreasRequest(val token: String,
                      val latitude: Double,
                      val longitude: Double,
                      val within: Int?) : BaseRequest<AreasResponse>() {

    override fun getCall(retrofit: Retrofit): Call<AreasResponse> {
        return retrofit.create(ShippoesService::class.java)
                .getAreas(tokenForHeader(token), latitude = latitude, longitude = longitude, within = within)
    }
}
