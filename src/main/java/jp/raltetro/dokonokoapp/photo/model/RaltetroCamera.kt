/*
 * Wraps the legacy android.hardware.Camera API in one shared object that lists the device's
 * cameras, opens one and configures it for photo or video capture. openDevice must succeed first,
 * because it sets the current device info that the rotation, flash and settings code reads with
 * non-null assertions. The preview size and display orientation are then applied, and changeMode
 * switches the camera parameters and creates or frees the video recorder. Captured files reach
 * listeners only as CaptureEvent posts on the default EventBus, and closeDevice releases the
 * camera.
 */
package jp.raltetro.dokonokoapp.photo.model

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.hardware.Camera
import android.util.Log
import java.io.File
import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import org.greenrobot.eventbus.EventBus
import kotlin.math.abs
import kotlin.math.min

@Suppress("DEPRECATION")
object RaltetroCamera {

    enum class Face {
        REAR, FRONT;

        /**
         * Maps each value to the Camera.CameraInfo facing constant, which DeviceInfo compares
         * against.
         */
        val facing
            get() = when (this) {
                REAR -> Camera.CameraInfo.CAMERA_FACING_BACK
                FRONT -> Camera.CameraInfo.CAMERA_FACING_FRONT
            }
    }

    /**
     * Each value holds the Camera.Parameters flash-mode string written to the device.
     */
    enum class Flash(val value: String) {
        AUTO(Camera.Parameters.FLASH_MODE_AUTO),
        ON(Camera.Parameters.FLASH_MODE_ON),
        OFF(Camera.Parameters.FLASH_MODE_OFF),
    }

    enum class Mode {
        CAMERA, VIDEO
    }

    /**
     * cameraId is the index passed to Camera.getCameraInfo. The two flags are declared in the
     * body, so they are left out of equals, hashCode and copy.
     */
    data class DeviceInfo(val cameraId: Int, val facing: Int, val orientation: Int) {
        var isRearCamera = facing == Face.REAR.facing
        var isFrontCamera = facing == Face.FRONT.facing
    }

    /**
     * file may be null, and type tells listeners whether it is an image or a video.
     */
    data class CaptureEvent(val file: File?, val type: PhotoFileStore.FileType)

    // フロントカメラが利用可能か
    val hasFrontCamera = availableDevices.any { it.isFrontCamera }
    // リアカメラが利用可能か
    val hasRearCamera = availableDevices.any { it.isRearCamera }

    val device get() = _device
    /**
     * Throws until prepareDevice has opened a camera.
     */
    val currentDeviceInfo get() = _currentDeviceInfo!!
    val hasFlash get() = _hasFlash
    val currentFlashMode get() = _currentFlashMode
    val availableDevices get() = getCameraDevices()
    // ローカルカメラデバイス
    private var _device: Camera? = null
    private var _currentDeviceInfo: DeviceInfo? = null
    private var _cameraDevices: Array<DeviceInfo>? = null
    private var _hasFlash = false
    private var _currentFlashMode = Flash.OFF
    private var _hasAutoFocus = false
    private var _rotateDegree = 0
    private var _currentMode = Mode.CAMERA

    /**
     * For example, a degree of 90 gives true and a degree of 180 gives false.
     */
    val isRotated get() = _rotateDegree % 180 != 0

    private var videoRecorder: RaltetroVideoRecorder? = null
    val isRecording get() = videoRecorder?.isRecording ?: false

    /**
     * Builds the device list on first use and keeps it in _cameraDevices after that.
     */
    private fun getCameraDevices() = _cameraDevices ?: loadCameraDevices().also {
        _cameraDevices = it
    }

    // 利用可能な撮影サイズを取得する
    private fun getAvailablePictureSizes() =
        _device?.parameters?.supportedPictureSizes?.sortedBy { it.width }

    // デバイスを使用する
    fun openDevice(cameraId: Int) {
        // A camera that is already open is kept, even when a different cameraId is passed.
        if (_device == null) {
            prepareDevice(cameraId)
        }
    }

    // デバイスの解放
    fun closeDevice() {
        // Any error while stopping is swallowed, so the finally block always releases the camera
        // and clears _device.
        try {
            // 録画をやめる
            if (_currentMode == Mode.VIDEO) {
                endRecording()
            }
            if (_hasAutoFocus){
                _device?.cancelAutoFocus()
            }
        } catch (e: Exception) {
        } finally {
            _device?.release()
            _device = null
        }
    }

    // プレビュー用の最適なサイズを取得する
    fun getBestPreviewSize() = _device?.parameters?.supportedPreviewSizes?.sortedByDescending { it.width }?.let {
        // In video mode, keeps preview sizes with the recorder profile's aspect ratio or its exact
        // size. Sizes are sorted widest first, so a 1920x1080 profile prefers the widest 16:9
        // size.
        val candidate = if (_currentMode == Mode.VIDEO) {
            // ビデオとして録画する場合はMediaRecorderのサイズ
            videoRecorder?.profile?.let { profile ->
                val ratio = profile.videoFrameWidth.toFloat() / profile.videoFrameHeight.toFloat()
                it.filter { size ->
                    ratio == size.width.toFloat() / size.height.toFloat()
                            || size.width == profile.videoFrameWidth && size.height == profile.videoFrameHeight
                }
            }
        } else if (_currentMode == Mode.CAMERA){
            // 画像として録画する場合はアス比同じだったらいいや
            getBestPictureSize()?.let { pictureSize ->
                val ratio = pictureSize.width.toFloat() / pictureSize.height.toFloat()
                it.filter { size ->
                    ratio == size.width.toFloat() / size.height.toFloat()
                }
            }
        } else null
        // みつからなかったら画面の高さの半分以上の幅のものから、正方形に最も近いものを取得する
        if (candidate.isNullOrEmpty()) {
            // With a 1920 screen height, only widths of at least 960 qualify. Here 1440x1080
            // (distance 0.25) beats 1280x720 (distance 0.4375).
            it.filter { ScreenInfo.height / 2 <= it.width }
                .minByOrNull { abs(1f - (it.height / it.width.toFloat())) }
        } else {
            // 幅の最も大きい候補を使う
            candidate.firstOrNull()
        }
    }

    // プレビューサイズを適用する
    fun applyPreviewSize(size: Camera.Size = getBestPreviewSize()!!) {
        // Camera.getParameters returns a copy, so the edited copy must be written back through the
        // parameters setter to take effect.
        _device?.parameters?.also {
            it.setPreviewSize(size.width, size.height)
        }.also {
            _device?.parameters = it
        }
    }

    // プレビューの方向を適用する
    fun applyDisplayOrientation(degree: Int = calcPreviewRotateDegree()) {
        _device?.setDisplayOrientation(degree)
    }

    // カメラモードを変える
    fun changeMode(mode: Mode) {
        // In CAMERA mode the recorder is freed before the parameters are reset. In VIDEO mode the
        // parameters are set first, and a recorder is created only if none exists.
        _currentMode = mode
        when (_currentMode) {
            Mode.CAMERA -> {
                endRecording()
                setDefaultCameraSettings()
            }
            Mode.VIDEO -> {
                setDefaultCameraSettings()
                prepareRecording()
            }
        }
    }

    // フラッシュを適用する
    fun applyFlashMode(mode: Flash) {
        // The mode is only stored when the current parameters reported flash support, which
        // setDefaultCameraSettings grants only to the rear camera in CAMERA mode.
        if (_hasFlash) {
            _currentFlashMode = mode
            if (_currentDeviceInfo!!.isRearCamera) {
                _device?.parameters?.also {
                    it.flashMode = mode.value
                }?.let {
                    _device?.parameters = it
                }
            }
        }
    }

    // フォーカス
    fun autoFocus() {
        if (_hasAutoFocus) {
            try {
                _device?.autoFocus { _,_ ->
                    // 特に処理しなくてもいい
                }
            } catch (e: Exception) {
                // コケてもいいー
            }
        }
    }

    // 写真を撮る
    fun takePicture(desiredSize: PhotoSize = PhotoSize()) {
        // The picture callback decodes the JPEG bytes, rotates the image and crops a centered
        // square. It then scales the square to desiredSize, saves it and posts a CaptureEvent.
        _device?.takePicture({}, null, Camera.PictureCallback { data, _ ->

            val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)

            // 正方形にする
            val width = bmp.width
            val height = bmp.height
            val rotation = calcPhotoRotateDegree()

            // For a 4000x3000 frame, cropWidth is 3000, left is 500 and top is 0, giving Rect(500,
            // 0, 3500, 3000).
            val cropWidth = min(width, height)
            val left = (width - cropWidth) / 2
            val top = (height - cropWidth) / 2

            val dirtyRect = Rect(left, top, left + cropWidth, top + cropWidth)

            PhotoEditor().source(bmp)
                .rotate(rotation)
                .cropRect(dirtyRect)
                .maxSize(desiredSize)
                .run { resultBitmap ->
                    if (resultBitmap != null) {
                        // 権限を持っていれば画像エクスポート
                        val file = if (RaltetroPermissionResolver.isGrantedStoragePermission) {
                            // Without storage permission, the JPEG goes to a new cache file
                            // instead.
                            PhotoFileStore.exportImage(resultBitmap)
                        } else {
                            // 持っていなければキャッシュに保存
                            PhotoFileStore.getNewCacheFile(PhotoFileStore.FileType.IMAGE).also {
                                PhotoFileStore.exportAsJpeg(resultBitmap, it)
                            }
                        }
                        EventBus.getDefault().post(CaptureEvent(file, PhotoFileStore.FileType.IMAGE))
                    }
                }
        })
    }

    /**
     * Returns null unless VIDEO mode has created a recorder. The finished file is posted as a
     * VIDEO CaptureEvent.
     */
    fun startRec() =
        videoRecorder?.startRecording {
            EventBus.getDefault().post(CaptureEvent(it, PhotoFileStore.FileType.VIDEO))
        }

    fun stopRec() = videoRecorder?.stopRecording()

    // プレビューの回転角度を取得する
    fun calcPreviewRotateDegree() = when (_currentDeviceInfo!!.facing) {
        // A rear camera uses the sensor orientation as is. A front camera is mirrored, so an
        // orientation of 270 gives (360 - 270) % 360 = 90.
        Camera.CameraInfo.CAMERA_FACING_BACK -> (_currentDeviceInfo!!.orientation + 360) % 360
        Camera.CameraInfo.CAMERA_FACING_FRONT -> (360 - (_currentDeviceInfo!!.orientation % 360)) % 360
        else -> 0
    }

    // 撮影画像の回転角度を計算する
    fun calcPhotoRotateDegree() = when (_currentDeviceInfo!!.facing) {
        Camera.CameraInfo.CAMERA_FACING_BACK -> (_currentDeviceInfo!!.orientation + 360) % 360
        // The front camera adds 180 before mirroring. An orientation of 270 gives (270 + 180) %
        // 360 = 90, and then 360 - 90 = 270.
        Camera.CameraInfo.CAMERA_FACING_FRONT -> (360 - ((_currentDeviceInfo!!.orientation + 180) % 360)) % 360
        else -> 0
    }

    private fun prepareDevice(cameraId: Int) {
        if (_device == null){
            // An unknown cameraId leaves everything unchanged, and the early returns exit
            // prepareDevice itself.
            getCameraDevices().find { it.cameraId == cameraId }?.let {
                // フロントカメラが存在しないのに指定されている場合
                if (!hasFrontCamera && it.isFrontCamera){
                    return
                }
                // リアカメラが存在しないのに指定されている場合
                if (!hasRearCamera && it.isRearCamera){
                    return
                }
                // 状態を更新してデバイスを開く
                _currentDeviceInfo = it
                // _currentDeviceInfo must be set before this, because calcPreviewRotateDegree and
                // setDefaultCameraSettings read it.
                _device = Camera.open(_currentDeviceInfo!!.cameraId)
                _rotateDegree = calcPreviewRotateDegree()
                // デフォルト設定
                setDefaultCameraSettings()
            }
        }
    }

    private fun setDefaultCameraSettings() = _device?.parameters?.let {
        if (_currentDeviceInfo!!.isRearCamera){
            when (_currentMode) {
                Mode.CAMERA -> {
                    // フラッシュ
                    _hasFlash = it.supportedFlashModes?.containsAll(Flash.values().map { it.value }) ?: false
                    if (_hasFlash) {
                        it.flashMode = _currentFlashMode.value
                    }
                    //オートフォーカス
                    _hasAutoFocus = it.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ?: false
                    if (_hasAutoFocus){
                        it.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    }
                    //ビデオフラグを切る
                    it.setRecordingHint(false)
                }
                Mode.VIDEO -> {
                    // フラッシュ
                    _hasFlash = false
                    //オートフォーカス
                    _hasAutoFocus = it.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ?: false
                    if (_hasAutoFocus){
                        it.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                    }
                    //ビデオフラグを立てる
                    it.setRecordingHint(true)
                }
            }
            // 画像解像度
            getBestPictureSize()?.let { size ->
                it.setPictureSize(size.width, size.height)
            }
        } else {
            // The front camera gets no flash or autofocus, and its parameters are written back
            // unchanged.
            _hasFlash = false
            _hasAutoFocus = false
        }
        // 適用
        _device?.parameters = it
    }

    private fun prepareRecording() {
        if (videoRecorder == null) {
            // ビデオレコーダーを用意する
            val profile = RaltetroVideoRecorder.getCamcorderProfile(getAvailablePictureSizes())
            videoRecorder = RaltetroVideoRecorder(profile)
        }
    }

    private fun endRecording() {
        videoRecorder?.cleanup()
        videoRecorder = null
    }

    // カメラデバイスをロードする
    private fun loadCameraDevices(): Array<DeviceInfo> {
        // The array index is used as the cameraId when opening the camera.
        val count = Camera.getNumberOfCameras()
        return Array(count){ index ->
            Camera.CameraInfo().also {
                Camera.getCameraInfo(index, it)
            }.run {
                DeviceInfo(index, facing, orientation)
            }
        }
    }

    // 最適な解像度を取得する
    private fun getBestPictureSize() = _device?.parameters?.let {
        // Picks the narrowest size that is at least 2048 in both dimensions, otherwise the widest
        // size. For example, with 1920x1080, 2592x1944 and 4000x3000, the 2592x1944 size fails on
        // height, so 4000x3000 is chosen.
        it.supportedPictureSizes.sortedBy { it.width }.let {
            it.firstOrNull { size ->
                size.width >= 2048 && size.height >= 2048
            } ?: it.last()
        } ?: it.pictureSize
    }

    private fun debugDumpPictureSizes(){
        // Returns early when no camera is open.
        val params = _device?.parameters ?: return
        Log.d(this.javaClass.simpleName, "--- Preview Sizes ---")
        params.supportedPreviewSizes.forEach {
            Log.d(this.javaClass.simpleName, "${it.width} x ${it.height}")
        }
        Log.d(this.javaClass.simpleName, "+++ Picture Sizes +++")
        params.supportedPictureSizes.forEach {
            Log.d(this.javaClass.simpleName, "${it.width} x ${it.height}")
        }
        Log.d(this.javaClass.simpleName, "Current size: ${params.pictureSize.width} x ${params.pictureSize.height}")
        getBestPictureSize()?.also {
            Log.d(this.javaClass.simpleName, "Choosen size: ${it.width} x ${it.height}")
        }
    }
}
