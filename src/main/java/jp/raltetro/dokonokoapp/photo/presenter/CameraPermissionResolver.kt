/*
 * Checks and requests the camera, audio-recording and storage-write permissions for an Activity
 * held by weak reference. requestPermission stores a callback and starts the system request, then
 * the outcome must be passed to handlePermissionsResult, which calls back with true only if every
 * permission was granted.
 */
package jp.raltetro.dokonokoapp.photo.presenter

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import java.lang.ref.WeakReference

class CameraPermissionResolver(val activity: WeakReference<Activity>) {

    companion object {
        /**
         * Results carrying any other request code are ignored.
         */
        private var CAMERA_PERMISSIONS_REQUEST: Int = 2222
        private val permissions = arrayOf(
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Holds the latest callback; handlePermissionsResult reads it but never clears it.
     */
    private var requestCallback: ((Boolean) -> Unit)? = null

    fun isPermissionGranted(): Boolean {
        // 全ての権限を許可されている必要がある
        if (activity.get() == null) return false
        // Keeps only the denied permissions, so an empty list means all three are granted.
        return permissions.filter {
            ContextCompat.checkSelfPermission(activity.get()!!, it) != PackageManager.PERMISSION_GRANTED
        }.isEmpty()
    }

    fun requestPermission(callback: (granted: Boolean) -> Unit) {
        // With the Activity gone, no request starts and the callback never runs.
        if (activity.get() == null) return
        requestCallback = callback
        ActivityCompat.requestPermissions(
                activity.get()!!,
                permissions, CAMERA_PERMISSIONS_REQUEST)
    }

    /**
     * Takes the code and grant results the Activity receives in onRequestPermissionsResult.
     */
    fun handlePermissionsResult(requestCode: Int, result: IntArray) {
        if (requestCode == CAMERA_PERMISSIONS_REQUEST && requestCallback != null) {
            // An empty result array, from an interrupted request, counts as denied.
            val granted = result.isNotEmpty() && result.all { permission -> permission == PackageManager.PERMISSION_GRANTED }
            requestCallback?.invoke(granted)
        }
    }
}
