/*
 * Builds the Retrofit call that fetches the book for one tag, sending the tag as given alongside
 * the token passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetTagBookRequest(
    val token: String,
    val tag: String
) : BaseRequest<BookResponse>() {
    override fun getCall(retrofit: Retrofit): Call<BookResponse> {
        return retrofit.create(ShippoesService::class.java).getTagBook(
            tokenForHeader(token), tag
        )
    }
}
