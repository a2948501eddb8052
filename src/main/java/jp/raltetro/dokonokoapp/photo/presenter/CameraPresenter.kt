/*
 * Runs a camera screen by opening the shared RaltetroCamera device on resume and closing it on
 * pause. It switches between photo and video mode, changes lens, flash and grid guide, and sends
 * each result on to another screen. Capture results arrive as EventBus CaptureEvents, but only
 * while the presenter is registered, which is between viewResumed and viewPaused. Media picked
 * from the gallery comes back through onReceiveResult. Changing mode first asks for microphone
 * permission.
 */
package jp.raltetro.dokonokoapp.photo.presenter

import android.app.Activity
import android.content.Intent
import android.os.Handler
import java.io.File
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch
import jp.raltetro.dokonokoapp.photo.model.RaltetroCamera
import jp.raltetro.dokonokoapp.photo.model.RaltetroVideoRecorder
import jp.raltetro.dokonokoapp.photo.model.Media
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.photo.model.PhotoSize
import jp.raltetro.dokonokoapp.photo.view.CameraView
import jp.raltetro.dokonokoapp.photo.view.MediaPickerActivity
import jp.raltetro.dokonokoapp.photo.view.VideoEditActivity
import jp.raltetro.dokonokoapp.post.view.PostComposeActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

/**
 * Mode, flash, grid and lens state live here rather than in the device, so each reopen through
 * initCamera reapplies them after a pause or a lens switch.
 */
class CameraPresenter: PresenterLifecycle<CameraView>, PhotoDocumentPresenter {


    companion object {

        var REQUEST_PHOTO_DOCUMENT = 100
        private var REQUEST_PERMISSION_VIDEO = 808
    }

    internal var currentMode = RaltetroCamera.Mode.CAMERA
    private var currentFlashMode = RaltetroCamera.Flash.OFF
    private var isShowGridGuide = false
    internal var currentFace = RaltetroCamera.Face.REAR

    /**
     * The view is held weakly and is null until viewStarted, so every view call is a no-op before
     * then or after the view is collected.
     */
    private var ref: WeakReference<CameraView>? =null
    private var videoPermissionResolver : RaltetroPermissionResolver? =null
    private var recordedMovieFile: File?=null
    /**
     * Non-null only while a recording started by startRec is running, and holds its pending
     * auto-stop.
     */
    private var recDurationHandler: Handler? = null

    private fun getView(): CameraView?
    {
        return ref?.get()
    }

    override fun viewCreated(v: CameraView) {
    }

    override fun viewStarted(v: CameraView) {
        ref = WeakReference(v)
        // Front is chosen only when the device has no rear camera but does have a front one;
        // otherwise the current face is kept.
        if (!RaltetroCamera.hasRearCamera && RaltetroCamera.hasFrontCamera) {
            currentFace = RaltetroCamera.Face.FRONT
        }
    }

    override fun viewResumed()
    {
        // The camera opens before the bus registration, so a CaptureEvent can only arrive once a
        // device exists.
        initCamera(currentFace)
        EventBus.getDefault().register(this)
    }

    override fun viewPaused()
    {
        // Pausing closes the device, so another app can use the camera while this screen is
        // hidden.
        releaseCamera()
        EventBus.getDefault().unregister(this)
    }

    override fun viewStopped()
    {
    }

    fun viewDisposed()
    {
    }

    override fun onOpenPhotoDocument()
    {
        val context = getView()?.activity?:return
        context.startActivityForResult(Intent(context, MediaPickerActivity::class.java)
                .putExtra(MediaPickerActivity.EXTRA_CONTAINS_VIDEO, true), REQUEST_PHOTO_DOCUMENT)
    }

    override fun onReceiveResult(requestCode:Int, resultCode: Int, data : Intent?)
    {
        if(requestCode == REQUEST_PHOTO_DOCUMENT && resultCode == Activity.RESULT_OK )
        {
            // The unwrapped Media is used without a null check, so a successful result is expected
            // to carry this extra.
            val media = Parcels.unwrap<Media>(data?.getParcelableExtra(MediaPickerActivity.RESULT_EXTRA_MEDIA))
            if(media.isVideo)
            {
                val context = getView()?.activity?:return
                context.startActivity(Intent(context,VideoEditActivity::class.java)
                    .putExtra(VideoEditActivity.EXTRA_SRC_FILE, media.uri)
                    .putExtra(VideoEditActivity.EXTRA_TRIMMING,true)
                )
            } else {
                getView()?.showPhotoCropView(media)
            }
        }
    }

    @Subscribe
    fun onEventMainThread(event: RaltetroCamera.CaptureEvent) {
        // IMAGE opens the compose screen with the file path. VIDEO remembers the file and opens
        // the editor without trimming and with gallery export. Any other type is ignored.
        when(event.type) {
            PhotoFileStore.FileType.IMAGE-> {
                val context = getView()?.activity?:return
                context.startActivity(Intent(context, PostComposeActivity::class.java)
                        .putExtra(PostComposeActivity.EXTRA_MEDIA_PATH, event.file?.path))
            }

            PhotoFileStore.FileType.VIDEO ->
            {
                recordedMovieFile = event.file
                val context = getView()?.activity?:return
                context.startActivity(Intent(context,VideoEditActivity::class.java)
                        .putExtra(VideoEditActivity.EXTRA_SRC_FILE, event.file?.path)
                        .putExtra(VideoEditActivity.EXTRA_TRIMMING,false)
                        .putExtra(VideoEditActivity.EXTRA_EXPORT_GALLERY,true)
                )
            }
            else -> {}
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, results: IntArray): Unit?
    {
        // Returns null when no resolver exists yet, which is the case until onModeChange has run
        // once.
        return videoPermissionResolver?.handlePermissionsResult(requestCode, results)
    }

    fun onModeChange() {
        // Flips the mode and reopens the camera so the device itself runs in the new mode, then
        // updates the view's controls.
        fun bodyProc() {
            currentMode = when (currentMode) {
                RaltetroCamera.Mode.CAMERA -> RaltetroCamera.Mode.VIDEO
                RaltetroCamera.Mode.VIDEO -> RaltetroCamera.Mode.CAMERA
            }
            initCamera(currentFace)
            getView()?.changeMode(currentMode)
        }
        // A new resolver is built on every mode change, in both directions, and it is the one
        // onRequestPermissionsResult forwards to.
        videoPermissionResolver=RaltetroPermissionResolver.micPermissionResolver(getView() as Activity, REQUEST_PERMISSION_VIDEO)
        videoPermissionResolver?.apply {
            if (isPermissionGranted()) {
                bodyProc()
            } else {
                // If permission is denied, bodyProc never runs and the mode stays as it was.
                requestPermission { granted ->
                    if(granted) {
                        bodyProc()
                    }
                }
            }
        }
    }

    fun onCameraChange()
    {
        toggleCamera()
    }

    fun onPreviewTap()
    {
        RaltetroCamera.autoFocus()
    }

    fun onGridGuideTap()
    {
        toggleShowingGridGuide()
    }

    fun onFlashModeTap(): Unit? {
        // Cycles OFF to ON, ON to AUTO, AUTO to OFF, then applies the new mode to the device and
        // shows it.
        currentFlashMode=when(currentFlashMode) {
            RaltetroCamera.Flash.AUTO -> RaltetroCamera.Flash.OFF
            RaltetroCamera.Flash.OFF -> RaltetroCamera.Flash.ON
            RaltetroCamera.Flash.ON -> RaltetroCamera.Flash.AUTO
        }
        RaltetroCamera.applyFlashMode(currentFlashMode)
        return getView()?.updateFlashModeState(currentFlashMode)
    }

    fun onShoot()
    {
        when(currentMode) {
            RaltetroCamera.Mode.CAMERA -> {
                // Falls back to a default PhotoSize when the view is gone.
                val photoSize = getView()?.photoSize?: PhotoSize()
                RaltetroCamera.takePicture(photoSize)
            }

            // In video mode the same shoot button both starts and stops recording.
            RaltetroCamera.Mode.VIDEO -> controlRec()
        }
    }

    fun onClose()
    {
        releaseCamera()
        getView()?.finishWithCancel()
    }

    fun requestPreviewFrame(callback: (ByteArray) -> Unit)
    {
        // Asks the open device for a single preview frame off the caller's thread. If no device is
        // open, the callback is never called.
        DefaultDispatch.async({
            RaltetroCamera.device?.setOneShotPreviewCallback { bytes, _ ->
                callback(bytes)
            }
        }, {})
    }


    internal fun initCamera(face: RaltetroCamera.Face)
    {
        // When no device faces the requested way, nothing changes: the old camera stays open and
        // currentFace keeps its value. Otherwise the old device is released first, then the new
        // one is opened, set to the current mode, and the view is brought back to the stored
        // state.
        RaltetroCamera.availableDevices.firstOrNull { it.facing == face.facing }?.let{ device->
            releaseCamera()
            currentFace = face
            RaltetroCamera.openDevice(device.cameraId)
            RaltetroCamera.changeMode(currentMode)
            getView()?.apply {
                startPreview()
                showGridGuide(isShowGridGuide)
                updateFlashModeState(currentFlashMode)
                changeMode(currentMode)
                setFlashAvailable(RaltetroCamera.hasFlash)
            }
        }
    }

    private fun releaseCamera()
    {
        // NOTE: 必ずプレビュー終了をDevice終了前にする順番となっている
        getView()?.stopPreview()
        RaltetroCamera.closeDevice()
    }

    private fun toggleCamera()
    {
        // Asks for the opposite face. On a single-camera device initCamera finds no match, so the
        // lens stays the same.
        initCamera(if (currentFace == RaltetroCamera.Face.FRONT) RaltetroCamera.Face.REAR else RaltetroCamera.Face.FRONT)
    }

    private fun toggleShowingGridGuide()
    {
        isShowGridGuide = !isShowGridGuide
        getView()?.showGridGuide(isShowGridGuide)
    }

    private fun controlRec() {
        if(RaltetroCamera.isRecording) stopRec() else startRec()
    }

    private fun startRec() {
        if(!RaltetroCamera.isRecording) {
            RaltetroCamera.startRec()
            getView()?.startRecProgress(RaltetroVideoRecorder.MAX_DURATION)
            // Handler() binds to the calling thread's looper. The delay is given in milliseconds,
            // so a MAX_DURATION of 60 would post the stop after 60000 ms.
            recDurationHandler= Handler()
            recDurationHandler?.postDelayed({ stopRec()},RaltetroVideoRecorder.MAX_DURATION*1000L)
        }
    }

    private fun stopRec() {
        // The isRecording guard makes a second call a no-op, for example a timer firing after a
        // manual stop. Removing the callbacks cancels any auto-stop still pending.
        if(RaltetroCamera.isRecording) {
            RaltetroCamera.stopRec()
            getView()?.stopRecProgress()
            recDurationHandler?.removeCallbacksAndMessages(null)
            recDurationHandler = null
        }
    }

}
