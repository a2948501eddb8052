/*
 * Stores a signed-in user's profile, token, messaging token and mail address as a Realm record.
 * Each constructor value is copied into a public JVM field, and each get/set pair below reads or
 * assigns that same field, so direct field access and accessor calls always see the same value.
 */
package jp.raltetro.dokonokoapp.account.model

import io.realm.RealmObject

/**
 * Every parameter has a default, which gives Realm the no-argument constructor it needs to create
 * instances; the class is open because Realm subclasses its model classes.
 */
open class UserAccountStore(
    userId: Long = 0,
    token: String = "",
    name: String = "",
    avatarUrl: String? = null,
    introduction: String? = null,
    followingCount: Long = 0,
    place: String? = null,
    messagingToken: String? = null,
    mailAddress: String? = null
) : RealmObject() {

    /**
     * Constructor values are copied into public fields, which AccountStore reads and writes
     * directly; they are plain JVM fields so that the accessors below keep their names. Non-null
     * fields default to zero or an empty string.
     */
    @JvmField var userId: Long = userId
    @JvmField var token: String = token
    @JvmField var name: String = name
    @JvmField var avatarUrl: String? = avatarUrl
    @JvmField var introduction: String? = introduction
    @JvmField var followingCount: Long = followingCount
    @JvmField var place: String? = place
    @JvmField var messagingToken: String? = messagingToken
    @JvmField var mailAddress: String? = mailAddress

    /**
     * Each getter returns its field as is and each setter assigns it without checks, so an empty
     * name or token passes through unchanged.
     */
    fun getUserId() = userId

    fun setUserId(userId: Long) {
        this.userId = userId
    }

    fun getToken() = token

    fun setToken(token: String) {
        this.token = token
    }

    fun getName() = name

    fun setName(name: String) {
        this.name = name
    }

    fun getAvatarUrl() = avatarUrl

    fun setAvatarUrl(avatarUrl: String?) {
        this.avatarUrl = avatarUrl
    }

    fun getIntroduction() = introduction

    fun setIntroduction(introduction: String?) {
        this.introduction = introduction
    }

    fun getFollowingCount() = followingCount

    fun setFollowingCount(followingCount: Long) {
        this.followingCount = followingCount
    }

    fun getPlace() = place

    fun setPlace(place: String?) {
        this.place = place
    }

    fun getMessagingToken() = messagingToken

    fun setMessagingToken(messagingToken: String?) {
        this.messagingToken = messagingToken
    }

    fun getMailAddress() = mailAddress

    fun setMailAddress(mailAddress: String?) {
        this.mailAddress = mailAddress
    }
}
