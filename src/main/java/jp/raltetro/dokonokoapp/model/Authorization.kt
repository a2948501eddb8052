/*
 * Pairs an access token with the id of its resource owner.
 */
package jp.raltetro.dokonokoapp.model

interface Authorization {
    val resourceOwnerId: Long
    val token: String
}
