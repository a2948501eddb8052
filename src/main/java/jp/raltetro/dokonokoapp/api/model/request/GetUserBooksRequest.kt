/*
 * Builds the Retrofit call for one page of a user's books, sending userId, page and perPage by
 * name with the token passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetUserBooksRequest(
    val userId: Long,
    val page: Long,
    val perPage: Int,
    val token: String
) : BaseRequest<List<BookResponse>>() {
    override fun getCall(retrofit: Retrofit): Call<List<BookResponse>> {
        val service = retrofit.create(ShippoesService::class.java)
        return service.getUserBooks(tokenForHeader(token), userId = userId, page = page, perPage = perPage)
    }
}
