/*
 * Builds a paged search for users by name, and sends a locale string with the search.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.UserResponse
import jp.raltetro.dokonokoapp.model.locale.UserLocale
import retrofit2.Call
import retrofit2.Retrofit

/**
 * The default for locale is UserLocale.locale, evaluated each time a request is built without it.
 * The value is then fixed for this request object, and a caller can pass another string to
 * override it.
 */
class SearchUsersRequest (
        val token: String,
        val name: String,
        val page: Long,
        val perPage: Int,
        val locale: String = UserLocale.locale
) : BaseRequest<List<UserResponse>>() {

    override fun getCall(retrofit: Retrofit): Call<List<UserResponse>> {
        return retrofit.create(ShippoesService::class.java).searchUsers(
                tokenForHeader(token),
                name = name,
                page = page,
                perPage = perPage,
                locale = locale
        )
    }

}
