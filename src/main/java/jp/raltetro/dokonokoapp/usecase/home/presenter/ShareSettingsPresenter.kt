/*
 * Backs the share settings screen with one Facebook publishing switch. viewCreated must run first:
 * it stores the activity weakly and builds the Facebook interactor that every later call goes
 * through. On start the switch shows whether publish permission is already granted. Turning the
 * switch on starts a publish-permission login and turning it off logs out; in each case the switch
 * is then set to the resulting state, and activity results are passed on to the interactor.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import android.content.Intent
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractive
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractiveObject
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.home.view.ShareSettingsActivity
import org.jetbrains.anko.toast
import java.lang.ref.WeakReference

class ShareSettingsPresenter : PresenterLifecycle<ShareSettingsActivity> {

    private var ref: WeakReference<ShareSettingsActivity>? = null
    private var facebookInteractor: FacebookInteractiveObject? = null

    private fun getView(): ShareSettingsActivity? = ref?.get()

    override fun viewCreated(v: ShareSettingsActivity) {
        ref = WeakReference(v)
        facebookInteractor = FacebookInteractiveObject(WeakReference(v))
    }

    override fun viewStarted(v: ShareSettingsActivity) {
        getView()?.let {
            // If the interactor does not exist yet, the switch is shown as off.
            it.updateFacebookState(facebookInteractor?.hasAuthorizedPublishActions ?: false)
        }
    }

    override fun viewResumed() {

    }

    override fun viewPaused() {

    }

    override fun viewStopped() {

    }

    fun onCheckedChangeFacebook(checked: Boolean) {
        // Acts only when the switch disagrees with the current permission state, so setting it to
        // the state already held starts no login or logout.
        if (checked != facebookInteractor?.hasAuthorizedPublishActions) {
            if (checked) {
                facebookInteractor?.loginFacebook(permission = FacebookInteractive.Permission.PUBLISH, callback = { _, succeed ->
                    if (succeed) {
                        getView()?.updateFacebookState(true)
                    } else {
                        // After a failed or cancelled login the switch is reset to off and an
                        // error toast is shown.
                        getView()?.toast(R.string.error_facebook_login)
                        getView()?.updateFacebookState(false)
                    }
                })
            } else {
                FacebookInteractiveObject.logoutFacebook()
                getView()?.updateFacebookState(false)
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is forwarded whatever its request code; the interactor decides which ones
        // belong to its login flow.
        facebookInteractor?.onActivityResult(requestCode, resultCode, data)
    }

}
