/*
 * Builds a modifyReadNotifications call that sends one notification id as a string field.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class ModifyReadNotificationsRequest(
    val token: String,
    val readId: Long
) : BaseRequest<ResponseBody>() {
    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        // readId goes through toString because the map holds only strings, so 42 is sent as "42"
        // under notification_id.
        return retrofit.create(ShippoesService::class.java)
            .modifyReadNotifications(tokenForHeader(token), params = mapOf("notification_id" to readId.toString()))
    }
}
