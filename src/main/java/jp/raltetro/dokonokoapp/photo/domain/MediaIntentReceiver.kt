/*
 * Takes a media item shared to the app through an ACTION_SEND intent and checks a chain of
 * conditions before handing it to a callback as a Media. The checks run in order: OS version
 * (video only), storage permission, sign-in, at least one book, and finally resolving the stream
 * URI. Each step calls the next step or finishWithError, which shows a toast, cancels and closes
 * the activity. Sign-in and book creation open other activities, so the host must forward its
 * activity and permission results here for the chain to resume.
 */
package jp.raltetro.dokonokoapp.photo.domain

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.account.view.AccountNavigationPopupActivity
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.book.view.BookComposePopupActivity
import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.photo.model.Media
import jp.raltetro.dokonokoapp.photo.model.MediaUri
import jp.raltetro.dokonokoapp.view.util.progress
import java.lang.ref.WeakReference

class MediaIntentReceiver(private val type: Type, private val activityRef: WeakReference<Activity>) {
    enum class Type {
        PHOTO, VIDEO
    }

    companion object {
        /**
         * Both handleActivityResult and the permission resolver match results by these codes, so
         * the host must pass them through unchanged.
         */
        val REQUEST_STORAGE_PERMISSON = 3300
        val REQUEST_SIGNIN = 3301
        val REQUEST_CREATE_BOOK = 3302
    }

    /**
     * The activity must still be alive when this object is built; otherwise the `!!` throws.
     */
    private val permissionResolver = RaltetroPermissionResolver.
        storagePermissionResolver(activityRef.get()!!, REQUEST_STORAGE_PERMISSON)
    private val accountInteractor: AccountInteractor = AccountInteractor

    /**
     * All three fields are filled step by step: `receivedIntent` by consumeIntent, then
     * `resultCallback` and `uri` by retrieveMedia.
     */
    private var resultCallback: ((Media) -> Unit)? = null
    private var receivedIntent: Intent? = null
    private var uri: Uri? = null

    fun getType() = type
    fun getActivityRef() = activityRef

    /**
     * Only `ACTION_SEND` is stored; for any other action it returns false and keeps whatever
     * intent was stored before.
     */
    fun consumeIntent(intent: Intent): Boolean {
        if (intent.action != Intent.ACTION_SEND) {
            return false
        }
        receivedIntent = intent
        return true
    }

    fun retrieveMedia(callback: (Media) -> Unit) {
        resultCallback = callback

        // uriを生成
        uri = receivedIntent?.getParcelableExtra(Intent.EXTRA_STREAM)

        // If consumeIntent never accepted an intent, `uri` is null here and the activity closes
        // with the NO_CONTENT message.
        if (uri == null) {
            finishWithError(ErrorReason.NO_CONTENT)
        } else {
            checkCompatibility()
        }
    }

    // 外部からActivityResultを受け取る
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // サインイン結果
        if (requestCode == REQUEST_SIGNIN) {
            // Other request codes fall through and are ignored. A successful sign-in goes straight
            // to checkBook without reading `hasSignin` again.
            if (resultCode != Activity.RESULT_OK) {
                finishWithError(ErrorReason.NO_ACCOUNT)
            } else {
                checkBook()
            }
        }
        // 本作成結果
        else if (requestCode == REQUEST_CREATE_BOOK) {
            // A created book is taken as enough, so the book query in checkBook is not repeated.
            if (resultCode != Activity.RESULT_OK) {
                finishWithError(ErrorReason.NO_BOOK)
            } else {
                checkData()
            }
        }
    }

    // 外部からPermissionResultを受け取る
    fun handlePermissionResult(requestCode: Int, result: IntArray) {
        // The resolver answers through the lambda given in checkPermission, which continues or
        // ends the chain.
        permissionResolver.handlePermissionsResult(requestCode, result)
    }

    // OSバージョンのチェック
    private fun checkCompatibility() {
        // これ以下のバージョンではvideoの場合対応していない
        if (type == Type.VIDEO && Build.VERSION.SDK_INT < 18) {
            // Videos below API 18 stop here; photos never take this check.
            finishWithError(ErrorReason.NOT_SUPPORTED_VERSION)
            return
        }

        checkPermission()
    }

    // 読み出し権限のチェック
    private fun checkPermission() {
        if (permissionResolver.isPermissionGranted()) {
            checkAccount()
        } else {
            permissionResolver.requestPermission { isGrant ->
                if (isGrant) {
                    checkAccount()
                }
                else {
                    // A denied permission gives the same message as missing content.
                    finishWithError(ErrorReason.NO_CONTENT)
                }
            }
        }
    }

    // アカウント状態のチェック
    private fun checkAccount() {
        if (accountInteractor.hasSignin) {
            checkBook()
        }
        else {
            showSigninView()
        }
    }

    // 本の有無チェック
    private fun checkBook() {
        // The spinner is hidden in the callback whatever the outcome. If the activity is gone, the
        // UI calls are skipped but the chain goes on.
        getActivityRef().get()?.progress(true)
        accountInteractor.hasBooks { result, error ->
            getActivityRef().get()?.progress(false)
            // An error takes priority over the result; an empty list of books leads to book
            // creation instead of failing.
            if (error != null) {
                finishWithError(ErrorReason.ERROR_BOOK)
            } else if (!result) {
                showBookComposeView()
            } else {
                checkData()
            }
        }
    }

    // uriのチェック
    private fun checkData() {
        getActivityRef().get()?.progress(true)
        // This relies on retrieveMedia having set `uri` to non-null. The lambda's `uri` shadows
        // that field.
        MediaUri(uri!!).getPath { uri ->
            getActivityRef().get()?.progress(false)
            val media = uri.toMedia()
            // Both a real null and the literal text "null" count as missing content.
            if (media.uri == null || media.uri == "null") {
                finishWithError(ErrorReason.NO_CONTENT)
            } else {
                complete(media)
            }
        }
    }

    private fun complete(media: Media) {
        resultCallback?.invoke(media)
    }

    // サインインへ
    private fun showSigninView() {
        getActivityRef().get()?.run {
            // The popup opens at its ENTRANCE step, passed as the enum ordinal, and its result
            // returns under REQUEST_SIGNIN.
            startActivityForResult(Intent(this, AccountNavigationPopupActivity::class.java)
                .putExtra(AccountNavigationPopupActivity.EXTRA_STEP, AccountNavigationView.Step.ENTRANCE.ordinal)
                .putExtra(AccountNavigationPopupActivity.EXTRA_REASON, Resource.loadString(
                    R.string.signup_reason_photo
                )),
                REQUEST_SIGNIN)
        }
    }

    // 本作成へ
    private fun showBookComposeView() {
        getActivityRef().get()?.run {
            startActivityForResult(Intent(this, BookComposePopupActivity::class.java), REQUEST_CREATE_BOOK)
        }
    }

    // エラーを受けて終了
    private fun finishWithError(error: ErrorReason) {
        // With no live activity nothing happens: no toast, no result, and the callback is never
        // called.
        getActivityRef().get()?.run {
            RaltetroApp.toast(errorMessage(error))
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    // エラーメッセージ
    private fun errorMessage(err: ErrorReason): String {
        return when (err) {
            // Only NO_CONTENT varies by type, choosing the photo or video message.
            ErrorReason.NO_CONTENT -> when (type) {
                Type.PHOTO -> Resource.loadString(R.string.error_get_photo)
                Type.VIDEO -> Resource.loadString(R.string.error_get_video)
            }
            ErrorReason.NO_ACCOUNT -> Resource.loadString(R.string.error_needs_signin)
            ErrorReason.NO_BOOK -> Resource.loadString(R.string.error_no_book)
            ErrorReason.ERROR_BOOK -> Resource.loadString(R.string.error_get_book)
            ErrorReason.NOT_SUPPORTED_VERSION -> Resource.loadString(R.string.error_unsupported_version)
        }
    }

    private enum class ErrorReason {
        NO_CONTENT, NO_ACCOUNT, NO_BOOK, ERROR_BOOK, NOT_SUPPORTED_VERSION
    }
}
