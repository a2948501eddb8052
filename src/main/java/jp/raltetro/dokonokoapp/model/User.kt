/*
 * Read-only shape of a user with profile, region, contact ids, location, books and following
 * count, plus the isMine flag and LocalUpdating.
 */
package jp.raltetro.dokonokoapp.model

import jp.raltetro.dokonokoapp.model.local.LocalUpdating

interface User : Ownership, LocalUpdating {
    val id: Long
    val name: String?
    val avatarUrl: String?
    val introduction: String?
    val region: Region?

    val accountId: String?
    val email: String?
    val visitorId: String?
    val place: String?

    val latitude: Double?
    val longitude: Double?

    val books: List<Book>?

    val followingCount: Long?
    val latestFollowingCount: Long
}
