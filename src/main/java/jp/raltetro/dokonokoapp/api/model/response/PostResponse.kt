/*
 * Gson-mapped post from the API that also holds a local like override. update stores a matching
 * LikeEvent in localLiked, and latestLiked and latestLikeCount then combine that value with the
 * server's liked and like_count fields.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.local.LikeEvent
import jp.raltetro.dokonokoapp.model.local.LocalEvent
import java.util.Date

data class PostResponse(
  @SerializedName("id")
  override val postId: Long,
  @SerializedName("uuid")
  override val uuid: String,
  @SerializedName("user_id")
  override val userId: Long?,
  @SerializedName("image_url")
  override val imageUrl: String?,
  @SerializedName("video_url")
  override val videoUrl: String?,
  @SerializedName("description")
  override val comment: String?,
  @SerializedName("comment_count")
  override val commentCount: Long?,
  @SerializedName("page_comment")
  override val pageComment: String?,
  @SerializedName("page_id")
  override val pageId: Long?,
  @SerializedName("favorite_id")
  override val favoriteId: Long?,
  @SerializedName("like_count")
  override val likeCount: Long?,
  @SerializedName("liked")
  override val liked: Boolean?,
  @SerializedName("created_at")
  override val createdAt: Date?,
  @SerializedName("pictured_at")
  override val picturedAt: Date?,
  @SerializedName("latitude")
  override val latitude: Double?,
  @SerializedName("longitude")
  override val longitude: Double?,
  @SerializedName("place")
  override val place: String?,
  @SerializedName("books")
  override val books: List<BookResponse>?,
  @SerializedName("latest_comments")
  override val latestComments: List<CommentResponse>?,
  @SerializedName("user")
  override val user: UserResponse?,
  // Like state changed locally, overriding the server value until refreshed
  private var localLiked: Boolean?
) : Post {
  /**
   * A missing user counts as not mine.
   */
  override val isMine: Boolean get() = user?.isMine ?: false

  /**
   * Returns true only for a LikeEvent with this postId, so callers can tell whether this post
   * changed; any other event leaves localLiked untouched.
   */
  override fun update(event: LocalEvent): Boolean {
    if (event is LikeEvent && event.postId == postId) {
      localLiked = event.liked
      return true
    }
    return false
  }

  /**
   * Local value wins, then the server value; both null reads as not liked.
   */
  override val latestLiked: Boolean get() = localLiked ?: liked ?: false

  override val latestLikeCount: Long
    get() {
      val likeCount = this.likeCount ?: 0L
      // Shifts the server count by the gap between server and local state: count 5 with server
      // true and local false gives 4, with server false or null and local true gives 6, and
      // matching states add 0.
      return when {
        localLiked == null -> likeCount // ローカルで変更がない場合
        liked == true -> likeCount + if (localLiked!!) 0 else -1 // ローカルで変更！、最初true
        else -> likeCount + if (localLiked!!) 1 else 0 // ローカルで変更！、最初false
      }
    }
}
