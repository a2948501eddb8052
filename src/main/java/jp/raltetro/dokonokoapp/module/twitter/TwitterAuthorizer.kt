package jp.raltetro.dokonokoapp.module.twitter

import android.app.Activity
import android.content.Intent
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

class TwitterAuthorizer {


    private val sessionManager = TwitterCore.getInstance()
        .sessionManager

    /**
     * Kept so that onActivityResult reaches the same client that started the login flow.
     */
    private var authClient: TwitterAuthClient? = null

    val hasAuthorized: Boolean
        get() {
            return sessionManager.activeSession != null
        }

    val hasNotAuthorized: Boolean
        get() {
            return hasAuthorized.not()
        }

    /**
     * Null when there is no active session or the session has no token.
     */
    val authToken: AuthToken?
        get() {
            val session = sessionManager.activeSession
            if (session != null) {
                val token = session.authToken
                if (token != null) {
                    return AuthToken(token.token, token.secret)
                }
            }
            return null
        }

    fun authorize(client: Activity, callback: (Boolean) -> Unit) {
        authClient = TwitterAuthClient()
        authClient!!.authorize(client, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                // Stored as the active session, so hasAuthorized becomes true and authToken is
                // non-null.
                sessionManager.activeSession = result.data
                callback(true)
            }

            override fun failure(exception: TwitterException) {
                callback(false)
            }
        })
    }

    /**
     * Must be forwarded from the host Activity's onActivityResult to finish login; before
     * authorize it does nothing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        authClient?.onActivityResult(requestCode, resultCode, data)
    }

    fun logout() {
        sessionManager.clearActiveSession()
    }


    data class AuthToken(
        val token: String,
        val secret: String
    )
}
