/*
 * Read-only shape of a post with media, place, dates, counts, books, author and comments, plus the
 * isMine flag from Ownership and LocalUpdating.
 */
package jp.raltetro.dokonokoapp.model

import java.util.Date

import jp.raltetro.dokonokoapp.model.local.LocalUpdating

interface Post : Ownership, LocalUpdating {
    val postId: Long
    val uuid: String
    val imageUrl: String?
    val videoUrl: String?
    val comment: String?
    val latitude: Double?
    val longitude: Double?
    val place: String?
    val picturedAt: Date?
    val createdAt: Date?

    val commentCount: Long?
    val likeCount: Long?
    val liked: Boolean?
    val favoriteId: Long?
    val latestLiked: Boolean
    /**
     * latestLiked and latestLikeCount are non-null, while liked and likeCount above may be null.
     */
    val latestLikeCount: Long

    /**
     * books and latestComments may be null, which is distinct from an empty list.
     */
    val books: List<Book>?
    val user: User?
    val userId: Long?
    val latestComments: List<Comment>?
    val pageId: Long?
    val pageComment: String?
}
