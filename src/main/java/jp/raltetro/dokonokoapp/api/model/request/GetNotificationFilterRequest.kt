/*
 * Builds the Retrofit call that fetches the NotificationFilterResponse. Its only input is the
 * token, passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.NotificationFilterResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetNotificationFilterRequest(val token: String): BaseRequest<NotificationFilterResponse>() {

    override fun getCall(retrofit: Retrofit): Call<NotificationFilterResponse> {
        return retrofit.create(ShippoesService::class.java).getNotificationFilter(tokenForHeader(token))
    }
}
