/*
 * Creates a memorial pet book. It uses the same createPetBook call as CreatePetBookRequest but
 * adds a memorial comment and a fixed state.
 */
package jp.raltetro.dokonokoapp.api.model.request

import android.util.Base64
import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import jp.raltetro.dokonokoapp.model.PetState
import retrofit2.Call
import retrofit2.Retrofit

class CreateMemorialBookRequest(
        val token: String,
        val type: String,
        val name: String,
        val petClassificationId: Long,
        val icon: ByteArray,
        val memorialComment: String
) : BaseRequest<BookResponse>() {
    override fun getCall(retrofit: Retrofit): Call<BookResponse> {
        val service = retrofit.create(ShippoesService::class.java)
        return service.createPetBook(authorization = token.tokenForHeader(), params = makeParams())
    }

    /**
     * Every value must be a String, so the classification id is sent as decimal text and the icon
     * as a PNG data URI. state is always PetState.DEAD, whatever the caller passes.
     */
    private fun makeParams(): Map<String, String> {
        return mapOf("type" to type,
                "name" to name,
                "pet_classification_id" to petClassificationId.toString(),
                "icon" to "data:image/png;base64,${Base64.encodeToString(icon, Base64.DEFAULT)}",
                "memorial_comment" to memorialComment,
                "state" to PetState.DEAD)
    }
}
