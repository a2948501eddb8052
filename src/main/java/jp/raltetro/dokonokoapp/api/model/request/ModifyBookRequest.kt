/*
 * Builds the call that edits one book, addressed by target and bookId, and passes the caller's
 * params map to modifyBook as given.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class ModifyBookRequest(
        val token: String,
        val target : String,
        val bookId : Long,
        val params : Map<String, String?>
): BaseRequest<ResponseBody>() {

    /**
     * These are the expected values for target, but the constructor does not check them, so any
     * string is passed on.
     */
    companion object {
        val TARGET_BOOK = "books"
        val TARGET_PET_BOOK = "pets"
    }

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        return retrofit.create(ShippoesService::class.java).modifyBook(tokenForHeader(token), target = target, bookId = bookId, params = params)
    }
}
