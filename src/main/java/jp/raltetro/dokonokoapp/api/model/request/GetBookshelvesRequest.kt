/*
 * Builds the Retrofit call that fetches the bookshelves, sending the token through tokenForHeader
 * and the language as lang.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.BookshelvesResponse
import jp.raltetro.dokonokoapp.model.locale.UserLocale
import retrofit2.Call
import retrofit2.Retrofit

/**
 * The language default is read from UserLocale.language when the instance is built.
 */
class GetBookshelvesRequest(
        val token: String,
        val language: String = UserLocale.language
): BaseRequest<BookshelvesResponse>() {

    override fun getCall(retrofit: Retrofit): Call<BookshelvesResponse> {
        return retrofit.create(ShippoesService::class.java).getBookshelves(tokenForHeader(token), lang = language)
    }
}
