/*
 * Prepares a lookup of books by a string identifier. target is passed alongside it unchanged, the
 * token goes through tokenForHeader, and the reply is a list that can hold several books.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.BookResponse

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: 本とエリアの取得
 */
class GetBookByIdentifierRequest(val target: String,
                                 val token: String,
                                 val identifier: String) : BaseRequest<List<BookResponse>>() {

    override fun getCall(retrofit: Retrofit): Call<List<BookResponse>> {
        return retrofit.create(ShippoesService::class.java)
                .getBook(tokenForHeader(token), target = target, identifier = identifier)
    }
}
