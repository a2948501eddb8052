/*
 * Runs Android runtime-permission requests for one app feature at a time by pairing a
 * PermissionResolver, which holds the permission list, the activity and the request code, with a
 * RequestContext that supplies dialog texts and retry rules. Companion factories build the pairs.
 * requestPermission then either reports an existing grant, shows a rationale dialog, shows a
 * settings-guide dialog or requests directly, and records in RaltetroPref that the feature has
 * asked. Results reach the resolver only through handlePermissionsResult, which the host activity
 * has to call. The activity is held weakly, so no dialog is shown once it is gone.
 */
package jp.raltetro.dokonokoapp.model.permission

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.module.permission.PermissionResolver
import org.jetbrains.anko.alert

class RaltetroPermissionResolver(
        private val resolver: PermissionResolver,
        private val requestContext: RequestContext) {

    companion object {
        private const val PERMISSION_CAMERA = "android.permission.CAMERA"
        private const val PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"
        private const val PERMISSION_READ_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
        private const val PERMISSION_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
        private const val PERMISSION_MIC = "android.permission.RECORD_AUDIO"

        /**
         * Asks for camera and write storage together; the preview factory below shares the CAMERA
         * context and therefore the same persisted "requested" flag.
         */
        fun cameraPermissionResolver(activity: Activity, requestCode: Int): RaltetroPermissionResolver = RaltetroPermissionResolver(
                PermissionResolver(arrayOf(PERMISSION_CAMERA, PERMISSION_WRITE_STORAGE),
                        WeakReference(activity),
                        requestCode),
                RequestContext.CAMERA)

        fun cameraPreviewPermissionResolver(activity: Activity, requestCode: Int): RaltetroPermissionResolver = RaltetroPermissionResolver(
                PermissionResolver(arrayOf(PERMISSION_CAMERA),
                        WeakReference(activity),
                        requestCode),
                RequestContext.CAMERA)

        fun micPermissionResolver(activity: Activity, requestCode: Int): RaltetroPermissionResolver = RaltetroPermissionResolver(
                PermissionResolver(arrayOf(PERMISSION_MIC),
                        WeakReference(activity),
                        requestCode),
                RequestContext.VIDEO)

        fun storagePermissionResolver(activity: Activity, requestCode: Int): RaltetroPermissionResolver = RaltetroPermissionResolver(
                PermissionResolver(arrayOf(PERMISSION_READ_STORAGE, PERMISSION_WRITE_STORAGE),
                        WeakReference(activity),
                        requestCode),
                RequestContext.GALLERY)

        /**
         * This and the next factory request the same permission and share one preference flag, but
         * differ in whether a rationale is shown and whether a denial is retried.
         */
        fun areaLocationPermissionResolver(activity: Activity, requestCode: Int): RaltetroPermissionResolver = RaltetroPermissionResolver(
                PermissionResolver(arrayOf(PERMISSION_LOCATION),
                        WeakReference(activity),
                        requestCode),
                RequestContext.AREA_LOCATION)

        fun locationPermissionResolver(activity: Activity, requestCode: Int): RaltetroPermissionResolver = RaltetroPermissionResolver(
                PermissionResolver(arrayOf(PERMISSION_LOCATION),
                        WeakReference(activity),
                        requestCode),
                RequestContext.PICK_LOCATION)


        /**
         * Reads the application context, so it can be checked without an activity or resolver;
         * only write access is tested.
         */
        val isGrantedStoragePermission: Boolean
            get() = ContextCompat.checkSelfPermission(RaltetroApp.context, PERMISSION_WRITE_STORAGE) == PackageManager.PERMISSION_GRANTED

        val isGrantedLocationPermission: Boolean
            get() = ContextCompat.checkSelfPermission(RaltetroApp.context, PERMISSION_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    val hasRequested: Boolean
        get() = requestContext.hasRequested

    fun isPermissionGranted() = resolver.isPermissionGranted()

    /**
     * The callback gets the final grant state for this context. If the activity has been collected
     * while a dialog is due, no dialog appears and the callback is not called.
     */
    fun requestPermission(callback: (Boolean) -> Unit) {
        if (isPermissionGranted()) {
            callback(true)
            return
        }

        // Takes the action to run on OK. Deny and cancel report isGranted instead of false, so a
        // CAMERA request with camera granted but storage refused still reports true.
        val showRational: (() -> Unit) -> Unit = { exec ->
            resolver.activity.get()?.alert {
                title(requestContext.rationalTitle(resolver))
                message(requestContext.rationalMessage(resolver))
                negativeButton(R.string.deny) {
                    it.dismiss()
                    callback(requestContext.isGranted(resolver))
                }
                onCancel {
                    dismiss()
                    callback(requestContext.isGranted(resolver))
                }
                positiveButton(R.string.ok) {
                    exec()
                }
            }?.show()
        }

        // The positive button only opens the system settings and does not call the callback, so
        // the caller has to re-check the state later, for example with isPermissionGranted.
        val showSettingsGuide: () -> Unit = {
            resolver.activity.get()?.alert {
                title(requestContext.rationalTitle(resolver))
                message(requestContext.settingsGuideMessage(resolver))
                negativeButton(R.string.deny) {
                    it.dismiss()
                    callback(requestContext.isGranted(resolver))
                }
                onCancel {
                    dismiss()
                    callback(requestContext.isGranted(resolver))
                }
                positiveButton(R.string.permission_activate_open) {
                    resolver.openPermissionSettings()
                }
            }?.show()
        }

        // After the system answers, a denial in a context whose shouldRefrain is true starts
        // requestPermission again. This repeats until access is granted or the user dismisses one
        // of the dialogs.
        val execRequest: () -> Unit = {
            resolver.requestPermission {
                // Set before the recursive call, so that a later pass with no request reason takes
                // the settings-guide branch instead of asking the system again.
                requestContext.hasRequested = true

                val granted = requestContext.isGranted(resolver)
                if (granted || !requestContext.shouldRefrain) {
                    callback(granted)
                } else {
                    requestPermission(callback)
                }
            }
        }

        // Decision table: if a reason should be shown, contexts with shouldShowRational get the
        // dialog first and AREA_LOCATION requests at once. If no reason is shown, a context that
        // asked before gets the settings guide, and one that never asked goes straight to the
        // system prompt.
        if (resolver.shouldShowRequestReason()) {
            if (requestContext.shouldShowRational) {
                showRational {
                    execRequest()
                }
            } else {
                execRequest()
            }
        } else {
            if (requestContext.hasRequested) {
                showSettingsGuide()
            } else {
                execRequest()
            }
        }

    }

    /**
     * Forwards the activity's permission result together with its request code to the wrapped
     * resolver.
     */
    fun handlePermissionsResult(requestCode: Int, result: IntArray) {
        resolver.handlePermissionsResult(requestCode, result)
    }

    enum class RequestContext {
        CAMERA,
        VIDEO,
        GALLERY,
        AREA_LOCATION,
        PICK_LOCATION;

        /**
         * Persisted in preferences, so it outlives the process. AREA_LOCATION and PICK_LOCATION
         * read and write one shared flag, so asking in one counts as asking in the other.
         */
        var hasRequested: Boolean
            get() = when (this) {
                CAMERA -> RaltetroPref.hasRequestedCameraPermission
                VIDEO -> RaltetroPref.hasRequestedMicPermission
                GALLERY -> RaltetroPref.hasRequestedStoragePermission
                AREA_LOCATION -> RaltetroPref.hasRequestedLocationPermission
                PICK_LOCATION -> RaltetroPref.hasRequestedLocationPermission
            }
            set(value) {
                when (this) {
                    CAMERA -> RaltetroPref.hasRequestedCameraPermission = value
                    VIDEO -> RaltetroPref.hasRequestedMicPermission = value
                    GALLERY -> RaltetroPref.hasRequestedStoragePermission = value
                    AREA_LOCATION -> RaltetroPref.hasRequestedLocationPermission = value
                    PICK_LOCATION -> RaltetroPref.hasRequestedLocationPermission = value
                }
            }

        val shouldShowRational: Boolean
            get() = when (this) {
                AREA_LOCATION -> false
                else -> true
            }

        /**
         * When true, a denial leads to another round instead of being reported. CAMERA and
         * AREA_LOCATION report the denial straight away.
         */
        val shouldRefrain: Boolean
            get() = when (this) {
                CAMERA -> false
                AREA_LOCATION -> false
                else -> true
            }

        /**
         * CAMERA counts as granted with the camera permission alone, even if storage is still
         * refused. Other contexts need every permission their resolver holds.
         */
        fun isGranted(resolver: PermissionResolver) = when (this) {
            CAMERA -> resolver.isPermissionGranted(PERMISSION_CAMERA)
            else -> resolver.isPermissionGranted()
        }

        /**
         * The target string is passed as a format argument, so the title names the permission that
         * is still missing.
         */
        fun rationalTitle(resolver: PermissionResolver) = Resource.loadString(R.string.permission_request_title, targetString(resolver))

        fun rationalMessage(resolver: PermissionResolver) = Resource.loadString(R.string.permission_request, targetString(resolver), purposeString(resolver))

        fun settingsGuideMessage(resolver: PermissionResolver) = Resource.loadString(R.string.permission_activate, targetString(resolver), purposeString(resolver))

        /**
         * For CAMERA the text follows what is still missing. Once the camera permission is
         * granted, the only thing left to ask for is storage, so the target becomes storage and
         * the purpose becomes saving the picture.
         */
        fun targetString(resolver: PermissionResolver): String = Resource.loadString(when (this) {
            CAMERA -> when {
                resolver.isPermissionGranted(PERMISSION_CAMERA) -> R.string.permission_target_storage
                else -> R.string.permission_target_camera
            }
            VIDEO -> R.string.permission_target_mic
            GALLERY -> R.string.permission_target_storage
            AREA_LOCATION -> R.string.permission_target_location
            PICK_LOCATION -> R.string.permission_target_location
        })

        fun purposeString(resolver: PermissionResolver): String = Resource.loadString(when (this) {
            CAMERA -> when {
                resolver.isPermissionGranted(PERMISSION_CAMERA) -> R.string.permission_purpose_save_picture
                else -> R.string.permission_purpose_camera
            }
            VIDEO -> R.string.permission_purpose_rec_video
            GALLERY -> R.string.permission_purpose_pick_image
            AREA_LOCATION -> R.string.permission_purpose_area
            PICK_LOCATION -> R.string.permission_purpose_move_current_location
        })
    }
}
