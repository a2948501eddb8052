/*
 * Gson target for one comment; the author and an optional reply target parse as nested
 * UserResponse objects.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Comment
import java.util.Date

/**
 * The JSON key description fills text, and reply_user may be null.
 */
data class CommentResponse(
    @SerializedName("id") override val id: Long,
    @SerializedName("user") override val user: UserResponse,
    @SerializedName("description") override val text: String,
    @SerializedName("reply_user") override val replyUser: UserResponse?,
    @SerializedName("created_at") override val createdAt: Date
) : Comment
