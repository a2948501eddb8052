/*
 * Creates a pet book from a type, name, classification id and icon. It is sent with a Bearer
 * authorization header, and the reply is parsed as a BookResponse.
 */
package jp.raltetro.dokonokoapp.api.model.request

import android.util.Base64
import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import retrofit2.Call
import retrofit2.Retrofit

class CreatePetBookRequest(val token: String,
                           val type: String,
                           val name: String,
                           val petClassificationId: Long,
                           val icon: ByteArray) : BaseRequest<BookResponse>() {
    override fun getCall(retrofit: Retrofit): Call<BookResponse> {
        val service = retrofit.create(ShippoesService::class.java)
        return service.createPetBook(authorization = token.tokenForHeader(), params = makeParams())
    }

    /**
     * Sends the memorial variant's fields without memorial_comment and state. For example, id 12
     * is sent as "12" and the icon as data:image/png;base64 followed by its encoding.
     */
    private fun makeParams(): Map<String, String> {
        return mapOf("type" to type,
                "name" to name,
                "pet_classification_id" to petClassificationId.toString(),
                "icon" to "data:image/png;base64,${Base64.encodeToString(icon, Base64.DEFAULT)}"
        )
    }
}
