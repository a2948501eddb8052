/*
 * Keeps a visitor's user ID, visitor ID and token as a Realm record, with each constructor value
 * copied into a public field that the get/set pairs read and assign directly.
 */
package jp.raltetro.dokonokoapp.account.model

import io.realm.RealmObject

/**
 * Defaults of zero and empty strings supply the no-argument constructor Realm requires.
 */
open class VisitorAccountStore(
    userId: Long = 0,
    visitorId: String = "",
    token: String = ""
) : RealmObject() {

    @JvmField var userId: Long = userId
    @JvmField var visitorId: String = visitorId
    @JvmField var token: String = token

    fun getUserId() = userId

    fun setUserId(userId: Long) {
        this.userId = userId
    }

    fun getVisitorId() = visitorId

    fun setVisitorId(visitorId: String) {
        this.visitorId = visitorId
    }

    fun getToken() = token

    fun setToken(token: String) {
        this.token = token
    }
}
