/*
 * Drives Facebook login for a weakly held activity and reports the outcome through a callback.
 * Login starts either from a direct loginFacebook call or from a LoginRequest posted on EventBus,
 * which reaches this object only between onResume and onPause. The activity must pass its results
 * to onActivityResult so the shared callback manager can hand them to the callback registered at
 * login. The read-only properties query the SDK's current token and profile each time.
 */
package jp.raltetro.dokonokoapp.module.facebook

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FacebookInteractiveObject(val activity: WeakReference<Activity>) {

    /**
     * Links the activity results forwarded in onActivityResult to the callback that loginFacebook
     * registers.
     */
    private val fbCallbackManager: CallbackManager = CallbackManager.Factory.create()

    fun onResume() {
        // Must be paired with onPause; requests posted while this object is not registered are not
        // delivered here.
        EventBus.getDefault().register(this)
    }

    fun onPause() {
        EventBus.getDefault().unregister(this)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without this forwarding, none of the onSuccess, onCancel or onError callbacks fire.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    @Subscribe
    fun onEventMainThread(event: FacebookInteractive.LoginRequest) {
        loginFacebook(event.permission, event.completionBlock)
    }

    val hasAuthorizedPublishActions: Boolean
        get() = accessToken?.permissions?.any { it == "publish_actions" } ?: false

    val hasNotAuthorizadPublishActions: Boolean
        get() = !hasAuthorizedPublishActions

    val profileName: String?
        get() = Profile.getCurrentProfile()?.name


    val tokenInfo: FacebookInteractive.TokenInfo?
        get() = accessToken?.let { FacebookInteractive.TokenInfo(it.userId, it.token) }

    private val accessToken: AccessToken?
        get() = AccessToken.getCurrentAccessToken()

    fun loginFacebook(
            permission: FacebookInteractive.Permission,
            callback: (info: FacebookInteractive.TokenInfo?, isSuccess: Boolean) -> Unit
    ) {
        // If the activity has been collected, no login starts and the callback is never invoked.
        activity.get()?.let {
            val loginManager = LoginManager.getInstance()
            loginManager.registerCallback(fbCallbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult?) {
                    // Success is reported only when the result has a token with both userId and
                    // token present; every other path reports null and false.
                    if (result != null) {
                        result.accessToken?.let {
                            if (it.userId != null && it.token != null) {
                                if (result.recentlyGrantedPermissions.isNotEmpty()) {
                                }
                                val info = FacebookInteractive.TokenInfo(it.userId, it.token)
                                callback.invoke(info, true)
                                return
                            }
                        }
                    }
                    callback.invoke(null, false)
                }

                override fun onCancel() {
                    callback.invoke(null, false)
                }

                override fun onError(error: FacebookException?) {
                    (error as? FacebookAuthorizationException)?.let {
                        // An authorization error while a token exists logs out before failure is
                        // reported, so the stale token is cleared.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            logoutFacebook()
                        }
                    }
                    callback.invoke(null, false)
                }
            })
            val readPermissions = arrayListOf("email", "public_profile")
            val publishPermissions = arrayListOf("publish_actions")
            when (permission) {
                FacebookInteractive.Permission.READ ->
                    loginManager.logInWithReadPermissions(it, readPermissions)
                FacebookInteractive.Permission.PUBLISH -> {
                    // Publish logins set the default audience to friends before the permission
                    // request.
                    loginManager.defaultAudience = DefaultAudience.FRIENDS
                    loginManager.logInWithPublishPermissions(it, publishPermissions)
                }
            }
        }
    }

    companion object {
        fun logoutFacebook() {
            LoginManager.getInstance().logOut()
        }
    }
}
