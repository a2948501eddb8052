/*
 * Gson maps a user record from the API into this class, which implements User and adds a following
 * count adjusted on the device. Ownership is decided by comparing id with the account repository's
 * current user. Follow events change the count only for that user, and latestFollowingCount
 * prefers the local value over the server one.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.local.FollowEvent
import jp.raltetro.dokonokoapp.model.local.LocalEvent

data class UserResponse(
        @SerializedName("id")
        override val id: Long,
        @SerializedName("name")
        override val name: String?,
        @SerializedName("email")
        override val email: String?,
        @SerializedName("introduction")
        override val introduction: String?,
        @SerializedName("avatar_url")
        override val avatarUrl: String?,
        @SerializedName("account_id")
        override val accountId: String?,
        @SerializedName("visitor_id")
        override val visitorId: String?,
        @SerializedName("following_count")
        override val followingCount: Long?,
        @SerializedName("place")
        override val place: String?,
        @SerializedName("latitude")
        override val latitude: Double?,
        @SerializedName("longitude")
        override val longitude: Double?,
        @SerializedName("region")
        override val region: RegionResponse?,
        @SerializedName("books")
        override val books: List<BookResponse>?,
        // Following count adjusted locally by follow events
        private var localFollowingCount: Long?
) : User {
    /**
     * Read again on every access, so it follows account changes. It is false when no account or
     * user is present.
     */
    override val isMine: Boolean
        get() {
            val userAccount = RaltetroApp.accountRepository.userAccount
            return id == userAccount?.user?.id
        }

    override fun update(event: LocalEvent): Boolean {
        when (event) {
            is FollowEvent -> {
                if (isMine) {
                    // Starts from the local count, else the server count, else zero. For example,
                    // a server count of 5 followed by a follow gives 6.
                    localFollowingCount = (localFollowingCount ?: followingCount ?: 0L) + (if (event.following) 1L else -1L)
                    return true
                }
            }
        }
        // Reached for other event types and for other users' profiles, telling the caller nothing
        // changed.
        return false
    }

    override val latestFollowingCount: Long
        get() {
            return localFollowingCount ?: followingCount ?: 0L
        }
}
