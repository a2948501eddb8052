/*
 * Builds a modifyPost call for one post by copying the constructor's optional fields into a
 * ModifyPostParams body.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class ModifyPostRequest(
    val token: String,
    val postId : Long,
    val description : String?,
    val bookIds : List<Long>?,
    val latitude: Double?,
    val longitude: Double?,
    val place: String?
): BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        val service = retrofit.create(ShippoesService::class.java)
        // Only description is normalized, with "" becoming null. bookIds, the coordinates and
        // place are passed as given, so an empty place or an empty list is still sent.
        return service.modifyPost(
            token = tokenForHeader(token),
            postId = postId,
            params = ModifyPostParams(
                book_ids = bookIds,
                description = description.takeIf { !it.isNullOrEmpty() },
                latitude = latitude,
                longitude = longitude,
                place = place
            )
        )
    }
}
