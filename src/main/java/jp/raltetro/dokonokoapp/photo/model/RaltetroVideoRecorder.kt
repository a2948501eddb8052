/*
 * Records one video clip from the shared camera into a new cache file, capped at fifteen seconds.
 * The constructor writes a fixed frame rate and mono audio settings into the given profile.
 * startRecording unlocks the camera, configures and starts the recorder, and keeps the completion
 * and the output file. stopRecording hands that file to the completion and exports it when storage
 * permission is granted. cleanup releases the recorder, after which it cannot record again.
 */
package jp.raltetro.dokonokoapp.photo.model

import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder

import java.io.File

import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver

@Suppress("DEPRECATION")
/*
    動画撮影
 */
class RaltetroVideoRecorder(val profile: CamcorderProfile): MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    companion object {
        val MAX_DURATION = 15               // 最大15秒
        val VIDEO_FRAME_RATE = 30           // フレームレート
        val AUDIO_SAMPLE_RATE = 44100       // 音声サンプルレート
        val AUDIO_CHANNEL = 1               // 音声チャンネル(モノラル)

        /**
         * Tries 720P, 1080P, then 2160P and returns the first profile the camera has whose frame
         * size appears in pictureSizes, so if both 720P and 1080P match, 720P wins; a null list or
         * no match falls back to 720P.
         */
        fun getCamcorderProfile(pictureSizes: List<Camera.Size>?): CamcorderProfile {
            val cameraId = RaltetroCamera.currentDeviceInfo.cameraId
            listOf(CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_2160P).forEach {
                if (CamcorderProfile.hasProfile(cameraId, it)) {
                    val prof = CamcorderProfile.get(cameraId, it)
                    if (pictureSizes?.firstOrNull { it.width == prof.videoFrameWidth && it.height == prof.videoFrameHeight } != null) {
                        return prof
                    }
                }
            }
            return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P)
        }
    }
    private val recorder = MediaRecorder()
    private var _isRecording = false
    private var onFinishRec: ((File?) -> Unit)? = null
    private var recFile: File? = null

    val isRecording: Boolean
        get() = _isRecording

    init {
        // 録画制限に達した時に呼ばれる
        recorder.setOnErrorListener(this)
        recorder.setOnInfoListener(this)
        // プロファイルに録画設定を反映
        profile.videoFrameRate = VIDEO_FRAME_RATE
        profile.audioSampleRate = AUDIO_SAMPLE_RATE
        profile.audioChannels = AUDIO_CHANNEL
    }

    fun startRecording(completion: (recFile: File?)->Unit) {
        // A second start while recording is ignored, and its completion is never called.
        if (_isRecording) {
            return
        }
        onFinishRec = completion
        _isRecording = true
        // The camera must be unlocked before the recorder can take it over.
        RaltetroCamera.device?.unlock()
        recorder.run {
            setCamera(RaltetroCamera.device)            // カメラを設定
            // Audio and video sources are set before setProfile, an order MediaRecorder requires.
            setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)
            // 録画の画質設定
            setProfile(profile)
            // 向き補正
            setOrientationHint(RaltetroCamera.calcPhotoRotateDegree())
            // 録画時間制限
            setMaxDuration(MAX_DURATION * 1000)
            // 出力パス
            recFile = PhotoFileStore.getNewCacheFile(PhotoFileStore.FileType.VIDEO)
            setOutputFile(recFile!!.path)
            // 録画スタート
            prepare()
            start()
        }
    }

    fun stopRecording() {
        if (_isRecording) {
            recorder.stop()
            _isRecording = false
            // The completion gets the file before any export.
            onFinishRec?.invoke(recFile)
            if (RaltetroPermissionResolver.isGrantedStoragePermission) {
                PhotoFileStore.exportMovie(recFile!!)
            }
        }
    }

    override fun onInfo(mr: MediaRecorder?, what: Int, extra: Int) {
        println("MediaRecorder.onInfo: what=$what extra=$extra")
    }

    override fun onError(mr: MediaRecorder?, what: Int, extra: Int) {
        println("MediaRecorder.onError: what=$what extra=$extra")
    }

    fun cleanup() {
        recorder.reset()
        recorder.release()
        _isRecording = false
    }
}
