/*
 * Builds the Retrofit call for the latest notification. The token, passed through tokenForHeader,
 * is its only input, and nothing is sent until the caller runs the Call.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.LatestNotificationResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetLatestNotificationRequest(val token: String): BaseRequest<LatestNotificationResponse>() {

    override fun getCall(retrofit: Retrofit): Call<LatestNotificationResponse> {
        return retrofit.create(ShippoesService::class.java).getLatestNotification(tokenForHeader(token))
    }
}
