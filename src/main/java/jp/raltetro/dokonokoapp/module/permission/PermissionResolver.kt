/*
 * Checks, requests and explains a fixed set of runtime permissions under one request code, against
 * an Activity held through a weak reference. requestPermission stores the callback and asks the
 * system. The host Activity must then forward its permission result to handlePermissionsResult,
 * which answers that callback only when the request code matches. Checks return false once the
 * Activity is gone, and requests or the settings screen then do nothing.
 */
package jp.raltetro.dokonokoapp.module.permission

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import java.lang.ref.WeakReference

class PermissionResolver(
    val permissions: Array<String>,
    val activity: WeakReference<Activity>,
    val requestCode: Int
) {

    /**
     * Set by requestPermission and never cleared, so each later result with a matching code
     * invokes it again.
     */
    private var requestCallback: ((Boolean) -> Unit)? = null

    fun isPermissionGranted(): Boolean {
        return if (activity.get() != null) {
            // Granted only when no permission in the array fails the check; an empty permissions
            // array counts as granted.
            permissions
                .filter { ContextCompat.checkSelfPermission(activity.get(), it) != PackageManager.PERMISSION_GRANTED }
                .isEmpty()
        } else
            false
    }

    fun isPermissionGranted(permission: String): Boolean {
        return if (activity.get() != null)
            ContextCompat.checkSelfPermission(activity.get(), permission) == PackageManager.PERMISSION_GRANTED
        else
            false
    }

    fun requestPermission(callback: (isGranted: Boolean) -> Unit) {
        activity.get()?.let { activity ->
            requestCallback = callback
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }

    fun shouldShowRequestReason(): Boolean {
        return permissions.any { shouldShowRequestReason(it) }
    }

    fun shouldShowRequestReason(permission: String): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity.get(), permission)
    }

    fun handlePermissionsResult(requestCode: Int, result: IntArray) {
        if (requestCode == this.requestCode) {
            requestCallback?.let {
                // Granted only if the result array is non-empty and every entry is granted.
                var isGranted = result.isNotEmpty()
                result.forEach {
                    if (it != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false
                        return@forEach
                    }
                }
                it.invoke(isGranted)
            }
        }
    }

    fun openPermissionSettings() {
        activity.get()?.let { activity ->
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null))
            activity.startActivity(intent)
        }
    }
}
