/*
 * Maps a poem JSON object onto the Poem interface through Gson keys: media URLs, page fields,
 * nested books and a user.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName

import jp.raltetro.dokonokoapp.model.Poem

/**
 * Only id is non-null, and books may be null as well as empty, so callers check both.
 */
data class PoemResponse(
    @SerializedName("id")
    override val id: Long,
    @SerializedName("uuid")
    override val uuid: String?,
    @SerializedName("image_url")
    override val imageURL: String?,
    @SerializedName("video_url")
    override val videoURL: String?,
    @SerializedName("page_id")
    override val pageId: Long?,
    @SerializedName("page_comment")
    override val pageComment: String?,
    @SerializedName("books")
    override val books: List<BookResponse>?,
    @SerializedName("user")
    override val user: UserResponse?
) : Poem
