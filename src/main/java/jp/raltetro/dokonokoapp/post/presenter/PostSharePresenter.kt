/*
 * Manages the share screen. It tracks whether a post should go to Facebook, Twitter or both, asks
 * for authorization only when a service is switched on and lacks it, and then sends the post with
 * the chosen tokens, audience and comment. viewCreated must run first, because it sets the weak
 * view reference and creates the Facebook helper. Until then every view call is skipped, and
 * Facebook clicks go on without a login. Both toggles write to shareToFacebook and shareToTwitter,
 * and the OR of those two flags decides whether sharing is enabled. onActivityResult passes
 * results to both services so their login callbacks can run.
 */
package jp.raltetro.dokonokoapp.post.presenter

import android.content.Intent
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.validation.Validator
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractive
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractiveObject
import jp.raltetro.dokonokoapp.module.twitter.TwitterAuthorizer
import jp.raltetro.dokonokoapp.post.domain.PostInteractor
import jp.raltetro.dokonokoapp.post.view.PostShareActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.toast
import java.lang.ref.WeakReference

class PostSharePresenter : PresenterLifecycle<PostShareActivity> {

    private val postInteractor = PostInteractor()

    private val twitterAuthorizer = TwitterAuthorizer()
    private var facebookInteractor: FacebookInteractiveObject? = null

    private var ref: WeakReference<PostShareActivity>? = null
    /**
     * This is null before viewCreated or after the activity has been collected, so each view?.
     * call below does nothing in those cases.
     */
    private val view: PostShareActivity? get() = ref?.get()

    override fun viewCreated(v: PostShareActivity) {
        ref = WeakReference<PostShareActivity>(v)
        facebookInteractor = FacebookInteractiveObject(WeakReference(v))
        // The presenter loads the activity's own imageURL as soon as it is attached.
        view?.let { it.loadImage(it.imageURL) }
    }


    override fun viewStarted(v: PostShareActivity) {}
    override fun viewResumed() {}
    override fun viewPaused() {}
    override fun viewStopped() {}

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        facebookInteractor?.onActivityResult(requestCode, resultCode, data)
        twitterAuthorizer.onActivityResult(requestCode, resultCode, data)
    }

    private var facebookAudience: FacebookInteractive.PublishAudience = FacebookInteractive.PublishAudience.DEFAULT

    /**
     * User wants to toggle Facebook state.
     */
    fun onClickFacebook(selected: Boolean) {
        // A true result does not turn Facebook on. It only opens the audience picker, and
        // onSelectFacebookOption sets the flag. A false result turns Facebook off and rechecks
        // whether sharing is enabled.
        val postProc: (Boolean) -> Unit = { result ->
            if (result) {
                view?.showFacebookShareOption()
            } else {
                shareToFacebook = result
                view?.updateFacebookState(result)
                view?.updateShareEnabled(shareToTwitter || shareToFacebook)
            }
        }
        // Require authorization first if it's not already did.
        if (selected && facebookInteractor?.hasNotAuthorizadPublishActions == true) {
            facebookInteractor?.loginFacebook(FacebookInteractive.Permission.PUBLISH) { info, success ->
                if (success) {
                    postProc(true)
                } else {
                    view?.let { it.toast(R.string.error_facebook_login) }
                    postProc(false)
                }
            }
        } else {
            postProc(selected)
        }
    }

    /**
     * Called when user selects a Facebook share option.
     */
    fun onSelectFacebookOption(value: FacebookInteractive.PublishAudience) {
        // This is the only place that turns Facebook sharing on, after an audience has been
        // chosen.
        shareToFacebook = true
        facebookAudience = value
        view?.updateFacebookState(true)
        view?.updateShareEnabled(shareToTwitter || shareToFacebook)
    }

    private var shareToTwitter = false
    /**
     * User wants to toggle Twitter state.
     */
    fun onClickTwitter(selected: Boolean) {
        // Unlike the Facebook path, a false result logs Twitter out. Switching the toggle off, or
        // a failed login, both clear the authorization.
        val postProc: (Boolean) -> Unit = { result ->
            if (!result) {
                twitterAuthorizer.logout()
            }
            shareToTwitter = result
            view?.updateTwitterState(result)
            view?.updateShareEnabled(shareToTwitter || shareToFacebook)
        }
        // Require authorization first if it's not already did.
        if (selected && twitterAuthorizer.hasNotAuthorized) {
            // Progress is shown before authorizing and hidden in the callback after either
            // outcome.
            view?.progress(true)
            twitterAuthorizer.authorize(view!!) { success ->
                if (success) {
                    postProc(true)
                } else {
                    view?.let { it.toast(R.string.error_twitter_login) }
                    postProc(false)
                }
                view?.progress(false)
            }
        } else {
            postProc(selected)
        }
    }

    private var shareToFacebook = false

    /**
     * Validate whether whole inputs are valid.
     * If something is invalid, the first error message is shown as a toast.
     */
    fun validate(): Boolean {
        var failureMessage: String? = null
        // If the view or its comment is null, nothing is checked and validation passes.
        view?.comment?.let {
            // Only the first message the validator reports is kept, so at most one toast is shown.
            Validator.isValidLength(it, Validator.Target.CommentForShare) { message ->
                if (failureMessage == null) {
                    failureMessage = message
                }
            }
        }
        // The captured var is copied into a val because a captured var cannot be smart-cast to
        // non-null.
        val message = failureMessage
        if (message != null) {
            RaltetroApp.toast(message)
            return false
        }
        return true
    }

    fun onShare() {
        if (!validate()) return

        view?.progress(true)
        // Tokens and the audience are sent only for enabled services. For example, with Twitter on
        // and Facebook off, the Facebook token and audience are both null.
        postInteractor.sharePost(
                view!!.postId,
                if (shareToFacebook) facebookInteractor?.tokenInfo else null,
                if (shareToFacebook) facebookAudience else null,
                if (shareToTwitter) twitterAuthorizer.authToken else null,
                view!!.comment,
                {
                    // The confirmation uses an app-level toast because the activity is finishing.
                    view?.progress(false)
                    view?.finish()
                    RaltetroApp.toast(R.string.success_share_photo)
                },
                {
                    // On failure the screen stays open and both toggles keep their state.
                    view?.let { it.toast(R.string.error_share_photo) }
                    view?.progress(false)
                }
        )


    }

}
