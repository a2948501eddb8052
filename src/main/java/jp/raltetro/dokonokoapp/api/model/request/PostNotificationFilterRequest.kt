/*
 * Builds the Retrofit call that posts the user's notification filter settings. The token goes
 * through tokenForHeader, and the four on/off flags go in a parameter map.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.NotificationFilterResponse
import retrofit2.Call
import retrofit2.Retrofit

class PostNotificationFilterRequest (
        val token: String,
        val favorite: Boolean?,
        val comment: Boolean?,
        val reply: Boolean?,
        val follow: Boolean?
) : BaseRequest<NotificationFilterResponse>() {

    override fun getCall(retrofit: Retrofit): Call<NotificationFilterResponse> {
        // Each flag is nullable and goes into the map as it is, so a null reaches
        // postNotificationFilter unchanged. What is sent for a null entry depends on how
        // ShippoesService declares this parameter.
        return retrofit.create(ShippoesService::class.java).postNotificationFilter(
                tokenForHeader(token),
                params = mapOf(
                        "favorite" to favorite,
                        "comment" to comment,
                        "reply" to reply,
                        "follow" to follow
                ))
    }

}
