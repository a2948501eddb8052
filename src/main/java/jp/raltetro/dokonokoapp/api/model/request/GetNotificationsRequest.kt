/*
 * Builds the Retrofit call for one page of notifications, forwarding page, lessThanId and perPage
 * to getNotifications unchanged.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.NotificationResponse
import retrofit2.Call
import retrofit2.Retrofit

/**
 * page and lessThanId may each be null and are passed on as null, while perPage must always be
 * given.
 */
class GetNotificationsRequest(val token: String,
                              val page: Long?,
                              val lessThanId: Long?,
                              val perPage: Int): BaseRequest<NotificationResponse>() {

    override fun getCall(retrofit: Retrofit): Call<NotificationResponse> {
        return retrofit.create(ShippoesService::class.java).getNotifications(tokenForHeader(token),
                page = page,
                lessThanId = lessThanId,
                perPage = perPage)
    }
}
