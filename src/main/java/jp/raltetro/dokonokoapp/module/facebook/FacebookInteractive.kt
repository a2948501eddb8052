/*
 * Holds the login types: token data, a login request with its completion callback, and permission
 * choices.
 */
package jp.raltetro.dokonokoapp.module.facebook

interface FacebookInteractive {

    data class TokenInfo(val userId: String, val token: String)

    data class LoginRequest(
            val permission: Permission,
            val completionBlock: (info: TokenInfo?, isSuccess: Boolean) -> Unit
    )

    enum class Permission {
        READ,
        PUBLISH,
    }

    /**
     * DEFAULT carries a null value, unlike the others.
     */
    enum class PublishAudience(val value: String?) {
        EVERYONE("EVERYONE"),
        FRIENDS("ALL_FRIENDS"),
        ME("SELF"),
        DEFAULT(null),
    }
}
