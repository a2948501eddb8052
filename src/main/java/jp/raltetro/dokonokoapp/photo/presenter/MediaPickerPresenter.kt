/*
 * Drives the media picker screen. After viewCreated attaches the activity, viewStarted loads
 * device media at once if storage reading is allowed; otherwise it asks for access and loads only
 * if access is granted. A chosen item is wrapped with Parcels and returned as the activity's
 * result before the activity finishes. The item can come from the list through onSelect or from
 * another activity through onReceiveActivityResult. The activity is held only weakly, so each view
 * call is skipped once it has been collected.
 */
package jp.raltetro.dokonokoapp.photo.presenter

import android.app.Activity
import android.content.Intent
import android.os.Build

import java.lang.ref.WeakReference

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.photo.model.Media
import jp.raltetro.dokonokoapp.photo.model.MediaRepository
import jp.raltetro.dokonokoapp.photo.model.MediaUri
import jp.raltetro.dokonokoapp.photo.view.MediaPickerActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.view.util.progress

import org.jetbrains.anko.toast
import org.parceler.Parcels

/**
 * 端末内のメディアを取得するActivityのPresenter.
 */
class MediaPickerPresenter : PresenterLifecycle<MediaPickerActivity> {

    private val repository = MediaRepository()
    private var ref: WeakReference<MediaPickerActivity>? = null
    private var permissionResolver: MediaPermissionResolver? = null

    private val view: MediaPickerActivity?
        get() = ref?.get()

    /**
     * アタッチ
     */
    override fun viewCreated(v: MediaPickerActivity) {
        ref = WeakReference(v)
        permissionResolver = MediaPermissionResolver(WeakReference(v))
    }

    override fun viewStarted(v: MediaPickerActivity) {
        // Requires viewCreated to have run first, since the resolver is created there and
        // dereferenced with !! here.
        if (permissionResolver!!.isPermissionGranted()) {
            load()
        } else {
            // On denial nothing is loaded and no message is shown.
            permissionResolver!!.requestPermission({
                if (it) {
                    load()
                }
            })
        }
    }

    override fun viewResumed() {
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
    }

    /**
     * アクティビティからパーミッション許可結果を受け取る
     */
    fun onReceivePermissionsResult(requestCode: Int, result: IntArray) {
        // The activity must forward its permission result here, or the callback stored by
        // viewStarted never fires.
        permissionResolver?.handlePermissionsResult(requestCode, result)
    }

    /**
     * アクティビティからのActivityResultを受け取る
     */
    fun onReceiveActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }

        val resultUri = data.data ?: return

        // A URI whose path MediaUri cannot resolve yields null and leads to the generic error
        // toast; a resolved item is always tagged image/jpeg.
        val media = MediaUri(resultUri).path?.run {
            val it = Media()
            it.uri = this
            it.mime = "image/jpeg"
            it
        }
        if (media != null) {
            onSelect(media)
        } else {
            view?.apply {
                toast(Resource.loadString(R.string.error_generic))
            }
        }
    }

    /**
     * Mediaを選択する.
     */
    fun onSelect(media: Media) {
        view?.apply {
            val intent = Intent().apply {
                putExtra(MediaPickerActivity.RESULT_EXTRA_MEDIA, Parcels.wrap(media))
            }
            setResult(Activity.RESULT_OK, intent)
        }
        view?.finish()

    }

    /**
     * 選択をクローズする.
     */
    fun onClose() {
        view?.finish()
    }

    /**
     * 読み込み
     */
    private fun load() {
        view?.progress(true)
        // Videos are requested only on API 21 or later and only when the view asks for them; a
        // missing view counts as no video. For example, on API 19 with containsVideo true, false
        // is passed.
        repository.load(21 <= Build.VERSION.SDK_INT && view?.containsVideo ?: false, {
            view?.progress(false)
            view?.setItems(it)
        })
    }

}
