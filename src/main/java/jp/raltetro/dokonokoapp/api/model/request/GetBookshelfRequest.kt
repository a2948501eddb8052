/*
 * Builds the Retrofit call for one bookshelf, turning the caller's BookshelfCode value into the
 * code string that getBookshelf takes.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.BookshelfResponse
import jp.raltetro.dokonokoapp.model.BookshelfCode
import jp.raltetro.dokonokoapp.model.locale.UserLocale
import retrofit2.Call
import retrofit2.Retrofit

class GetBookshelfRequest(
        val token: String,
        val bookshelfCode: String,
        val language: String = UserLocale.language
): BaseRequest<BookshelfResponse>() {

    override fun getCall(retrofit: Retrofit): Call<BookshelfResponse> {
        // Only the three listed codes map to a string, so NEWBIE becomes "newbies". Any other
        // value throws IllegalStateException when getCall runs, not when the request is built.
        val code = when (bookshelfCode) {
            BookshelfCode.NEWBIE -> "newbies"
            BookshelfCode.POPULAR_TAG -> "popular_tags"
            BookshelfCode.RECOMMEND -> "recommends"
            else -> throw IllegalStateException("undefined code")
        }
        return retrofit.create(ShippoesService::class.java).getBookshelf(tokenForHeader(token), code = code, lang = language)
    }
}
