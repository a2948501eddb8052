/*
 * Deserializes one message attached to a missing report into the MissingMessage model, with a
 * nested UserResponse for its author plus optional text, image and coordinates.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import java.util.Date
import jp.raltetro.dokonokoapp.model.MissingMessage

data class MissingMessageResponse(
    @SerializedName("id") override val id: Long,
    @SerializedName("created_at") override val createdAt: Date,
    @SerializedName("user") override val user: UserResponse?,
    @SerializedName("kind") override val kind: String,
    @SerializedName("description") override val description: String?,
    @SerializedName("image_url") override val imageUrl: String?,
    @SerializedName("latitude") override val latitude: Double?,
    @SerializedName("longitude") override val longitude: Double?
) : MissingMessage {
    /**
     * Delegates to the author's isMine flag, so a message whose user is null counts as not mine.
     */
    override val isMine: Boolean get() = user?.isMine ?: false
}
