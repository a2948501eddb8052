/*
 * Builds the Retrofit call for one page of a book's followers, forwarding book id, page, page size
 * and locale to getBooksFollowers unchanged.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.UserResponse
import jp.raltetro.dokonokoapp.model.locale.UserLocale
import retrofit2.Call
import retrofit2.Retrofit

/**
 * The locale default is read from UserLocale.locale each time an instance is built, not when
 * getCall runs.
 */
class GetBooksFollowersRequest(
        val token: String,
        val bookId: Long,
        val page: Long,
        val perPage: Int,
        val locale: String = UserLocale.locale
): BaseRequest<List<UserResponse>>() {

    override fun getCall(retrofit: Retrofit): Call<List<UserResponse>> {
        return retrofit.create(ShippoesService::class.java).getBooksFollowers(tokenForHeader(token), bookId = bookId, page=  page, perPage = perPage, locale = locale)
    }
}
