/*
 * Prepares the call that deletes a book by ID, with the token passed through tokenForHeader; the
 * reply stays an unparsed ResponseBody.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: 本の削除
 */
class DeleteBookRequest(val token: String,
                        val bookId: Long) : BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        return retrofit.create(ShippoesService::class.java)
                .deleteBook(tokenForHeader(token), bookId = bookId)
    }
}
