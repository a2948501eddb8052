/*
 * Builds a paged book search call for the given search type and query string, with the token
 * passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import retrofit2.Call
import retrofit2.Retrofit

class SearchBooksRequest(
        val token: String,
        val type: String,
        val query: String,
        val page: Long,
        val perPage: Int
) : BaseRequest<List<BookResponse>>() {

    /**
     * Each argument is passed by name, so this order need not match the parameter order of
     * ShippoesService.searchBooks. page is a Long, while perPage is an Int.
     */
    override fun getCall(retrofit: Retrofit): Call<List<BookResponse>> {
        return retrofit.create(ShippoesService::class.java).searchBooks(
                tokenForHeader(token),
                type = type,
                query = query,
                page = page,
                perPage = perPage
        )
    }

}
