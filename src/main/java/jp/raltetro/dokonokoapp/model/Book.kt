/*
 * Read-only shape of a book, with its pet details, images, classification, counts and latest
 * posts, plus the isMine flag from Ownership and LocalUpdating.
 */
package jp.raltetro.dokonokoapp.model

import java.util.Date

import jp.raltetro.dokonokoapp.model.local.LocalUpdating

interface Book : Ownership, LocalUpdating {
    val id: Long
    val type: String
    val identifier: String?
    val user: User?
    val userId: Long?
    val iconUrl: String?
    val coverUrl: String?
    val sideImageUrl: String?
    val charaImageUrl: String?
    val sizeImageUrl: String?
    val name: String?
    val description: String?
    val feature: String?
    val memorialComment: String?
    val petState: String?
    val collarFeature: String?

    val classification: Classification?

    val gender: String?
    val birthDate: Date?
    val weight: Double?
    val length: Double?
    val microchip: String?
    val hasMicrochip: Boolean?
    val licenseNumber: String?

    val followed: Boolean?
    val latestFollowed: Boolean
    /**
     * followersCount may be null, while latestFollowersCount beside it can never be, just as
     * latestFollowed is non-null beside the nullable followed.
     */
    val followersCount: Long?
    val latestFollowersCount: Long

    /**
     * postsCount is nullable and kept apart from latestPosts, which may itself be null rather than
     * empty.
     */
    val postsCount: Long?
    val latestPosts: List<Post>?
}
