/*
 * Builds the Retrofit call that fetches one user, sending userId and a locale string with the
 * token passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.UserResponse
import jp.raltetro.dokonokoapp.model.locale.UserLocale
import retrofit2.Call
import retrofit2.Retrofit

/**
 * The locale default reads UserLocale.locale each time a request is built without one.
 */
class GetUserRequest(val userId: Long, val token: String, val locale: String = UserLocale.locale) : BaseRequest<UserResponse>() {
    override fun getCall(retrofit: Retrofit): Call<UserResponse> {
        val service = retrofit.create(ShippoesService::class.java)
        return service.getUser(tokenForHeader(token), userId = userId, locale = locale)
    }
}
