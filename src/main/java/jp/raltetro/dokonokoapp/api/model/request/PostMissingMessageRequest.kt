/*
 * Posts one message to a missing entry, carrying either a comment, an image or a location. getCall
 * turns the ContentParams subtype into a string map whose "kind" field names the content, then
 * passes that map to postMissingMessage. The response is parsed as MissingMessageResponse.
 */
package jp.raltetro.dokonokoapp.api.model.request

import android.util.Base64
import jp.raltetro.dokonokoapp.api.model.response.MissingMessageResponse
import retrofit2.Call
import retrofit2.Retrofit

class PostMissingMessageRequest(
        val token: String,
        val missingId: Long,
        val params : ContentParams
): BaseRequest<MissingMessageResponse>() {

    /**
     * Marker type. getCall handles only the three nested data classes below.
     */
    interface ContentParams

    data class CommentContentParams(val comment: String) : ContentParams

    /**
     * getCall places type in the media type slot of the data URI it builds.
     */
    data class ImageContentParams(val type : String, val image : ByteArray) : ContentParams

    data class LocationContentParams(val lat : Double, val lon : Double) : ContentParams

    override fun getCall(retrofit: Retrofit): Call<MissingMessageResponse> {

        // The local params shadows the property so the smart casts below work. Any other
        // ContentParams implementation throws IllegalStateException through error.
        val p = when (val params = params) {
            is CommentContentParams -> mapOf(
                    "kind" to "comment",
                    "description" to params.comment
            )
            is ImageContentParams -> {
                val encoded = Base64.encodeToString(params.image, Base64.DEFAULT)
                // With type "image/png", the value becomes "data:image/png;base64," followed by
                // the encoded bytes.
                mapOf(
                        "kind" to "image",
                        "image" to "data:${params.type};base64,$encoded"
                )
            }
            is LocationContentParams -> mapOf(
                    "kind" to "location",
                    "latitude" to params.lat.toString(),
                    "longitude" to params.lon.toString()
            )
            else -> error("undefined content params")
        }


        return retrofit.create(ShippoesService::class.java).postMissingMessage(
                token = tokenForHeader(token),
                missingId = missingId,
                params = p
        )

    }

}
