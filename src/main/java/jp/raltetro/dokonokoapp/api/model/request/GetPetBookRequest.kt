/*
 * Builds the Retrofit call that fetches a BookResponse through getPetBook by bookId, instead of
 * through getBook with a target.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetPetBookRequest(val token: String, val bookId: Long): BaseRequest<BookResponse>() {

    override fun getCall(retrofit: Retrofit): Call<BookResponse> {
       return retrofit.create(ShippoesService::class.java).getPetBook(tokenForHeader(token), bookId = bookId)
    }
}
