/*
 * Publishes the Firebase instance token on the default EventBus as a TokenEvent, whether Firebase
 * refreshed it or a caller asked for it; a null token is not posted. resetToken deletes the
 * instance ID on a background dispatch and then posts a null token.
 */
package jp.raltetro.dokonokoapp.module.fcm

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch
import org.greenrobot.eventbus.EventBus

class InstanceIdService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        getToken()?.let {
            EventBus.getDefault().post(TokenEvent(it))
        }
    }

    data class TokenEvent(val token: String?)

    companion object {
        fun getToken(): String? = FirebaseInstanceId.getInstance().token

        fun requestToken() {
            getToken()?.let {
                EventBus.getDefault().post(TokenEvent(it))
            }
        }

        fun resetToken() {
            DefaultDispatch.async({
                FirebaseInstanceId.getInstance().deleteInstanceId()
                // Posted after deleteInstanceId returns in the same async block, so subscribers
                // hear of it only once deletion is done.
                EventBus.getDefault().post(TokenEvent(null))
            }, null)
        }
    }
}
