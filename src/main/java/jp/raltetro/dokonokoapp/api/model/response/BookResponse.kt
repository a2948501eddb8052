/*
 * Maps a book JSON object onto the Book interface through Gson field names, and keeps a mutable
 * local follow state on top of the server's values. update stores a follow toggle for this book in
 * localFollowed; latestFollowed and latestFollowersCount then read that value first and fall back
 * to the server's followed flag and count, so reads made after update reflect the local change.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import java.util.Date
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.local.FollowEvent
import jp.raltetro.dokonokoapp.model.local.LocalEvent

data class BookResponse(
    @SerializedName("id")
    override val id: Long,

    @SerializedName("identifier")
    override val identifier: String?,

    @SerializedName("type")
    override val type: String,

    @SerializedName("name")
    override val name: String?,

    @SerializedName("icon_url")
    override val iconUrl: String?,

    @SerializedName("description")
    override val description: String?,

    @SerializedName("cover_url")
    override val coverUrl: String?,

    @SerializedName("followed")
    override val followed: Boolean?,

    @SerializedName("followers_count")
    override val followersCount: Long?,

    @SerializedName("posts_count")
    override val postsCount: Long?,

    @SerializedName("latest_posts")
    override val latestPosts: List<PostResponse>?,

    @SerializedName("user_id")
    override val userId: Long?,

    @SerializedName("user")
    override val user: UserResponse?,

    @SerializedName("state")
    override val petState: String?,

    @SerializedName("birth_date")
    override val birthDate: Date?,

    @SerializedName("length")
    override val length: Double?,

    @SerializedName("weight")
    override val weight: Double?,

    @SerializedName("classification")
    override val classification: ClassificationResponse?,

    @SerializedName("gender")
    override val gender: String?,

    @SerializedName("feature")
    override val feature: String?,

    @SerializedName("collar_feature")
    override val collarFeature: String?,

    @SerializedName("license_number")
    override val licenseNumber: String?,

    @SerializedName("microchip")
    override val microchip: String?,

    @SerializedName("has_microchip")
    override val hasMicrochip: Boolean?,

    @SerializedName("size_image_url")
    override val sizeImageUrl: String?,

    @SerializedName("side_image_url")
    override val sideImageUrl: String?,

    @SerializedName("chara_image_url")
    override val charaImageUrl: String?,

    @SerializedName("memorial_comment")
    override val memorialComment: String?,

    private var localFollowed: Boolean?

): Book {

    // Yields false when no user object came with the book.
    override val isMine: Boolean
        get() = user?.isMine ?: false

    // Returns true only for a FollowEvent whose bookId equals this id, after storing its following
    // flag; any other event or book leaves the state unchanged and returns false.
    override fun update(event: LocalEvent): Boolean {
        return when(event) {
            is FollowEvent -> {
                if (event.bookId == id) {
                    localFollowed = event.following
                    true
                } else {
                    false
                }
            }
            else -> {
                false
            }
        }
    }

    override val latestFollowed: Boolean get() {
        // Local state wins over the server flag; with neither set, the book reads as not followed.
        return localFollowed ?: followed ?: false
    }

    // Adjusts the server count by the locally recorded follow state.
    override val latestFollowersCount: Long get() {
        val local = localFollowed
        if (local == null) {
            return followersCount ?: 0
        } else {
            // Only a change from the server's state moves the count: server followed with local
            // false subtracts 1, server false or null with local true adds 1, e.g. 10 followers,
            // followed null, local true gives 11; matching states add 0.
            return (followersCount ?: 0) + (if (followed == true) {
                if (!local) -1 else 0
            } else {
                if (local) 1 else 0
            })
        }

    }
}
