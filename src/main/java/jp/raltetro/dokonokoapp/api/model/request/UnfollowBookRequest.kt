/*
 * Builds the call that unfollows a book, identified by bookId. The token goes through
 * tokenForHeader, and the result is returned as a raw ResponseBody.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class UnfollowBookRequest(
        val token: String,
        val bookId: Long
) : BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        return retrofit.create(ShippoesService::class.java).unfollowBook(
                tokenForHeader(token),
                bookId = bookId
        )
    }

}
