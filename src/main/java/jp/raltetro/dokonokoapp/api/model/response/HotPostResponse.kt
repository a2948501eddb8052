/*
 * Maps one hot-post JSON object from the API onto the app's HotPost model, with Gson annotations
 * linking snake_case keys such as page_id and image_url to the interface properties.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import java.util.Date
import jp.raltetro.dokonokoapp.model.HotPost

/**
 * Only books is declared as a non-nullable list, while page comment, description, media URLs and
 * created_at may be null.
 */
data class HotPostResponse(
    @SerializedName("id") override val postId: Long,
    @SerializedName("page_id") override val pageId: Long,
    @SerializedName("page_comment") override val pageComment: String?,
    @SerializedName("description") override val description: String?,
    @SerializedName("image_url") override val imageUrl: String?,
    @SerializedName("video_url") override val videoUrl: String?,
    @SerializedName("books") override val books: List<BookResponse>,
    @SerializedName("created_at") override val createdAt: Date?
) : HotPost
