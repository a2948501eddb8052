/*
 * Builds the Retrofit call that fetches one book by id for the caller's target, with the token
 * passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetBookRequest(val target: String, val token: String, val bookId: Long): BaseRequest<BookResponse>() {

    /**
     * Holds the two string values that callers pass as target.
     */
    companion object {
        val TARGET_BOOK = "books"
        val TARGET_PET_BOOK = "pets"
    }

    override fun getCall(retrofit: Retrofit): Call<BookResponse> {
        return retrofit.create(ShippoesService::class.java).getBook(tokenForHeader(token), target = target, bookId = bookId)
    }

}
