/*
 * Builds the Retrofit call to getUserFollowingBooks for one page of a user's list, passing userId,
 * page and perPage by name with the token passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetUserFollowingBooksRequest(
    val userId: Long,
    val page: Long,
    val perPage: Int,
    val token: String
) : BaseRequest<List<BookResponse>>() {
    override fun getCall(retrofit: Retrofit): Call<List<BookResponse>> {
        val service = retrofit.create(ShippoesService::class.java)
        return service.getUserFollowingBooks(tokenForHeader(token), userId = userId, page = page, perPage = perPage)
    }
}
