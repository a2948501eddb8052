/*
 * Checks and requests read access to external storage for a weakly held activity, and sends the
 * answer to one stored callback. requestPermission stores the callback before asking, and the
 * activity must pass its result to handlePermissionsResult for that callback to run.
 */
package jp.raltetro.dokonokoapp.photo.presenter

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import java.lang.ref.WeakReference

/**
 * パーミッションの許可状態を解決する.
 */
class MediaPermissionResolver(val activity: WeakReference<Activity>) {

    companion object {
        /**
         * Only results carrying this request code reach the callback; all others are ignored.
         */
        private var MEDIA_PERMISSIONS_REQUEST = 2222
        private val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Holds the callback from the most recent requestPermission call; a later call replaces it.
     */
    private var requestCallback: ((granted: Boolean) -> Unit)? = null

    /**
     * パーミッションが許可されているかどうかを取得する.
     */
    fun isPermissionGranted(): Boolean {
        return activity.get().run {
            if (this != null) {
                return (permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }).isEmpty()
            }
            // Reached only when the activity has been collected, so a lost activity reads as not
            // granted.
            false
        }
    }

    /**
     * パーミッションの許可をリクエストをする.
     */
    fun requestPermission(callback: (granted: Boolean) -> Unit) {
        // If the activity is gone, nothing is stored or requested and the callback never runs.
        activity.get()?.apply {
            requestCallback = callback
            ActivityCompat.requestPermissions(this, permissions, MEDIA_PERMISSIONS_REQUEST)
        }
    }

    /**
     * アプリからパーミッション許可リクエストの結果を受け取る.
     */
    fun handlePermissionsResult(requestCode: Int, result: IntArray) {
        if (requestCode == MEDIA_PERMISSIONS_REQUEST) {
            requestCallback?.run {
                // An empty result array counts as denied; otherwise every entry must be granted.
                invoke(result.isNotEmpty() && result.filter { it != PackageManager.PERMISSION_GRANTED }.isEmpty())
            }
        }
    }


}
