/*
 * Creates a book from a type, name, description and icon. All of them are sent as string
 * parameters with a Bearer authorization header, and the reply is parsed as a BookResponse.
 */
package jp.raltetro.dokonokoapp.api.model.request

import android.util.Base64
import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import retrofit2.Call
import retrofit2.Retrofit

class CreateBookRequest(
        val token: String,
        val type: String,
        val name: String,
        val description: String,
        val icon: ByteArray) : BaseRequest<BookResponse>() {

    override fun getCall(retrofit: Retrofit): Call<BookResponse> {
        val service = retrofit.create(ShippoesService::class.java)
        return service.createBook(authorization = token.tokenForHeader(), params = makeParams())
    }

    /**
     * The icon bytes become a PNG data URI. Base64.DEFAULT inserts line breaks, so the encoded
     * text of a larger image spans several lines.
     */
    private fun makeParams(): Map<String, String> {
        return mapOf(
                "type" to type,
                "name" to name,
                "description" to description,
                "icon" to "data:image/png;base64,${Base64.encodeToString(icon, Base64.DEFAULT)}")
    }
}
