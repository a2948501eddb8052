/*
 * Builds the Retrofit call that creates a post. The image bytes, optional video bytes, location,
 * place, date and share options held by the instance are turned into one CreatePostParams body,
 * and the token goes through tokenForHeader. getCall only prepares the call and is what runs
 * makeParams, so the Base64 encoding is done each time getCall is invoked.
 */
package jp.raltetro.dokonokoapp.api.model.request

import android.text.format.DateFormat
import android.util.Base64

import java.util.Date

import jp.raltetro.dokonokoapp.api.model.response.PostResponse

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: 投稿の作成
 */
class CreatePostRequest(val token: String,
                        val bookIds: List<Long>,
                        val image: ByteArray,
                        val imageMimeType: String,
                        val video: ByteArray?,
                        val videoMimeTYpe: String?,
                        val comment: String?,
                        val latitude: Double?,
                        val longitude: Double?,
                        val place: String?,
                        val picturedAt: Date?,
                        val shareOptions: SharePostParams?)
        : BaseRequest<PostResponse>() {

    override fun getCall(retrofit: Retrofit): Call<PostResponse> {
        return retrofit.create(ShippoesService::class.java)
                .createPost(tokenForHeader(token), params = makeParams())
    }

    /**
     * リクエストパラメータを生成
     */
    private fun makeParams() : CreatePostParams {
        val bookIds = this.bookIds
        // The image is embedded as a data URI, so for image/jpeg and the bytes 0x01 0x02 0x03 the
        // value starts "data:image/jpeg;base64,AQID".
        val image = "data:${imageMimeType};base64," + Base64.encodeToString(this.image, Base64.DEFAULT)
        val comment = this.comment
        val video: String? = if (this.video != null) "data:${videoMimeTYpe};base64," + Base64.encodeToString(this.video, Base64.DEFAULT) else null
        val latitude = this.latitude
        val longitude = this.longitude
        val place = this.place
        // Only the calendar day is sent, formatted in the device's default time zone; the time of
        // day is dropped.
        val picturedAt: String? = if (this.picturedAt != null) DateFormat.format("yyyy-MM-dd", this.picturedAt).toString() else null
        val shareOptions = this.shareOptions
        return CreatePostParams(bookIds, image, comment, video, latitude, longitude, place, picturedAt, shareOptions)
    }
}
