// Stand-in for Twitter Kit 2.x (com.twitter.sdk.android.core), which no registry serves. Sign-in
// services are not rebuilt: no Twitter sign-in is possible here, so TwitterAuthClient.authorize
// always answers through Callback.failure, and no session ever becomes active by itself.
package com.twitter.sdk.android.core

import io.fabric.sdk.android.Kit

class TwitterAuthConfig(val consumerKey: String, val consumerSecret: String)

class TwitterAuthToken(val token: String, val secret: String)

class TwitterSession(val authToken: TwitterAuthToken?)

class SessionManager<T> {
    var activeSession: T? = null

    fun clearActiveSession() {
        activeSession = null
    }
}

class TwitterCore(val authConfig: TwitterAuthConfig) : Kit<Boolean>() {
    val sessionManager = SessionManager<TwitterSession>()

    init {
        instance = this
    }

    companion object {
        private var instance: TwitterCore? = null

        @JvmStatic
        fun getInstance(): TwitterCore = checkNotNull(instance) { "Must start Twitter Kit with Fabric.with() first" }
    }
}

abstract class Callback<T> {
    abstract fun success(result: Result<T>)
    abstract fun failure(exception: TwitterException)
}

class Result<T>(@JvmField val data: T)

class TwitterException(message: String) : RuntimeException(message)
