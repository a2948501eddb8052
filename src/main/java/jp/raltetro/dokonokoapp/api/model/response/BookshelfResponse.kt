/*
 * Gson target for one shelf from the API, exposing its code, name and parsed book list as a
 * Bookshelf.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Bookshelf

data class BookshelfResponse(
    @SerializedName("code")
    override val code: String,
    @SerializedName("name")
    override val name: String,
    @SerializedName("books")
    override val books: List<BookResponse>
) : Bookshelf
