/*
 * Shows a full-screen camera preview under a dimmed mask and keeps decoding preview frames for a
 * QR code until one is read, then finishes with the decoded text as the result. Lifecycle events
 * go to CameraPresenter. The camera is connected from surfaceCreated, which is only received
 * between onResume and onPause. connectToCamera sizes the surface and the mask, starts the
 * preview, maps the reading area onto the mask and requests the first frame. Each frame is decoded
 * in the background. A null result schedules another request after 500 ms.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.module.qrcode.QRCodeDetector
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch
import jp.raltetro.dokonokoapp.photo.model.RaltetroCamera
import jp.raltetro.dokonokoapp.photo.model.PhotoSize
import jp.raltetro.dokonokoapp.photo.model.QRCameraConfiguration
import jp.raltetro.dokonokoapp.photo.presenter.CameraPresenter

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.appcompat.v7.navigationIconResource
import org.jetbrains.anko.appcompat.v7.titleResource
import org.jetbrains.anko.appcompat.v7.toolbar

class QRCameraActivity
    : AppCompatActivity()
    , CameraView
    , SurfaceHolder.Callback
{

    companion object {
        /**
         * Extra key under which onDecodeEnded puts the decoded string in the RESULT_OK intent.
         */
        val RESULT_EXTRA_DATA = "resultData"
    }

    override val activity: Activity?
        get() = this

    override val photoSize: PhotoSize?
        get() = null

    private val presenter = CameraPresenter()
    private val qrCodeDetector = QRCodeDetector()
    // Built in connectToCamera from the camera parameters. While it is null, the background decode
    // returns null, which counts as a failed read and is retried.
    private var cameraConfig: QRCameraConfiguration? = null

    private var surfaceView: SurfaceView? = null
    private var maskingView: QRCameraMaskingView? = null

    // MARK: - Override Methods

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        window.addFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        
        surfaceView = SurfaceView(this)
        maskingView = QRCameraMaskingView(this)
        // Z-order is surface at the bottom, mask over it and toolbar on top. adjustView casts the
        // surface's and mask's layoutParams to FrameLayout.LayoutParams, so both must stay direct
        // children of this frameLayout.
        frameLayout {
            backgroundColor = Color.BLACK
            addView(surfaceView, matchParent, matchParent)
            addView(maskingView, matchParent, matchParent)
            toolbar {
                titleResource = R.string.camera_qrcode
                setTitleTextColor(Color.WHITE)
                backgroundColor = Color.argb(128, 0, 0, 0)
                navigationIconResource = R.drawable.raltetro_back_white
                setNavigationOnClickListener {
                    onBackPressed()
                }
            }.lparams(matchParent, wrapContent)
        }

        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            window.statusBarColor = Color.BLACK
        }

        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        // Adding the callback here and removing it in onPause confines connectToCamera to the
        // resumed state.
        surfaceView?.holder?.addCallback(this)
        presenter.viewResumed()
    }

    override fun onPause() {
        super.onPause()
        surfaceView?.holder?.removeCallback(this)
        presenter.viewPaused()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }

    override fun onDestroy() {
        presenter.viewDisposed()
        super.onDestroy()
    }

    // MARK: - CameraView

    override fun startPreview() {
        // Note: プレビューの開始はsurfaceCreatedで行うので、ここでの処理は無い。
    }

    override fun resetPreview() {
        // Note: ここでの再スタートは無い。
    }

    // This only stops the preview and does not release the RaltetroCamera device.
    override fun stopPreview() {
        disconnectFromCamera()
    }

    override fun finishWithCancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    // MARK: - SurfaceHolder.Callback

    override fun surfaceCreated(holder: SurfaceHolder?) {
        if (holder != null) {
            connectToCamera()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        // Note: ここでの処理は無し。
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        // Note: ここでの解放は無し。
    }

    // MARK: - Private Methods

    private fun connectToCamera() {

        val surfaceView = this.surfaceView
            ?: return
        val surfaceHolder = surfaceView.holder
            ?: return
        // With no device it returns before cameraConfig is set or a preview starts, so later
        // decodes keep returning null.
        val camera = RaltetroCamera.device
            ?: return

        val cameraParameters = camera.parameters
        cameraConfig = QRCameraConfiguration(cameraParameters)

        val configuration = this.cameraConfig
            ?: return

        // This size is given in the camera's own orientation. It is swapped below so that, for
        // example, 1920x1080 becomes the Pair(1080, 1920) used for the on-screen layout.
        val previewSize = configuration.getBestPreviewSize()

        // Note: 表示向きとプレビューサイズを指定
        RaltetroCamera.applyDisplayOrientation()
        RaltetroCamera.applyPreviewSize(previewSize)

        // Memo: プレビューサイズの縦横を入れ替えておく
        val flipPreviewSize = Pair(previewSize.height, previewSize.width)

        // 画面調整（プレビューのアスペクト比を優先）
        adjustSurface(flipPreviewSize)

        // カメラからのプレビュー取得開始
        camera.setPreviewDisplay(surfaceHolder)
        camera.startPreview()

        // コードの読み取りエリア表示
        this.maskingView?.apply {
            // Memo: 実際のプレビュー描画サイズに合わせて、読み取りエリアの位置を調整
            val rectOfframing = configuration.getFramingRect()
            // Uses the same scale as adjustView, so the framing rect grows exactly as much as the
            // mask view did. For a 1080x1794 screen and 720x1280 content, the scale is 1.5 and a
            // left edge of 100 becomes 150.
            val rectOfScreen = screenRect()
            val rectOfFlip = Rect(0, 0, flipPreviewSize.first, flipPreviewSize.second)
            val scale = scaleRatio(rectOfScreen, rectOfFlip)
            val rectOfAdjust = Rect(
                (rectOfframing.left * scale).toInt(),
                (rectOfframing.top * scale).toInt(),
                (rectOfframing.right * scale).toInt(),
                (rectOfframing.bottom * scale).toInt()
            )
            // The mask redraws itself when this property is set.
            framingRect = rectOfAdjust
        }

        // コードの読み取り開始
        requestPreviewFrame()
    }

    private fun disconnectFromCamera() {
        val camera = RaltetroCamera.device
            ?: return
        // Only the preview stops. The device is neither released nor cleared.
        camera.stopPreview()
    }

    private fun adjustSurface(flipPreviewSize: Pair<Int, Int>) {

        val surfaceView = this.surfaceView
            ?: return
        val maskingView = this.maskingView
            ?: return

        listOf<View>(surfaceView, maskingView).forEach { view ->
            adjustView(view, flipPreviewSize)
        }

    }

    private fun adjustView(view: View, flipPreviewSize: Pair<Int, Int>) {

        val rectOfView = screenRect()
        val rectOfContent = Rect(0, 0, flipPreviewSize.first, flipPreviewSize.second)
        // The content is centred and scaled to cover the screen. The margins below are negative on
        // any side where it overflows.
        val rectOfSurface = scaleRect(rectOfView, rectOfContent)

        (view.layoutParams as FrameLayout.LayoutParams).let {
            it.width = rectOfSurface.width()
            it.height = rectOfSurface.height()
            it.setMargins(rectOfSurface.left, rectOfSurface.top, 0, 0)
        }

        // Margins and size changes only take effect after a new layout pass on the content root.
        parentView.requestLayout()
    }

    private fun scaleRect(rectOfView: Rect, rectOfContent: Rect): Rect {

        // Example: view 1080x1794, content 720x1280, scale 1.5. That gives 1080x1920, left
        // 540-540=0 and top 897-960=-63, so Rect(0,-63,1080,1857) crops 63 px at the top and 63 px
        // at the bottom.
        val scale = scaleRatio(rectOfView, rectOfContent)

        val width = (rectOfContent.width() * scale).toInt()
        val height = (rectOfContent.height() * scale).toInt()
        val left = (rectOfView.width() / 2) - (width / 2)
        val top = (rectOfView.height() / 2) - (height / 2)
        val right = left + width
        val bottom = top + height

        return Rect(left, top, right, bottom)
    }

    private fun scaleRatio(rectOfView: Rect, rectOfContent: Rect): Float {

        val scaleOfWidth = (rectOfView.width().toFloat() / rectOfContent.width().toFloat())
        val scaleOfHeight = (rectOfView.height().toFloat() / rectOfContent.height().toFloat())
        // Taking the larger ratio makes the scaled content fill both dimensions of the view, and
        // it spills past the edges in the other one.
        val scale = Math.max(scaleOfWidth, scaleOfHeight)

        return scale
    }

    // The activity's content root, which holds the frameLayout. screenRect reads its current
    // laid-out size.
    private val parentView: View
        get() = findViewById(android.R.id.content) as View

    private fun screenRect(): Rect {
        parentView.let {
            return Rect(0, 0, it.width, it.height)
        }
    }

    // MARK: - Private Methods - QRCode

    private fun requestPreviewFrame() {
        // Each delivered frame goes to decodeQRCodeAsync. Further requests come only from
        // onDecodeEnded after a failed read.
        presenter.requestPreviewFrame(fun(frameData: ByteArray): Unit {
            decodeQRCodeAsync(frameData)
        })
    }

    private fun decodeQRCodeAsync(frameData: ByteArray) {
        DefaultDispatch.async<String?>(

            // Note: バックグラウンド処理で、コードの読み取り
            fun(): String? {
                // Runs off the main thread and reads cameraConfig, which is shared with
                // connectToCamera.
                var configuration: QRCameraConfiguration = this.cameraConfig
                    ?: return null

                val previewSize = configuration.getBestPreviewSize()

                // The frame is described by the unswapped preview width and height. To match that,
                // the framing rect is passed with x and y exchanged: its top becomes left, its
                // left becomes top, and likewise bottom/right.
                return qrCodeDetector.detectCode(
                    frameData,
                    previewSize.width,
                    previewSize.height,
                    Rect(
                        configuration.getFramingRect().top,
                        configuration.getFramingRect().left,
                        configuration.getFramingRect().bottom,
                        configuration.getFramingRect().right
                    )
                )
            },

            // Note: 結果をメインスレッドで返答して、呼び出し元に伝える
            fun(value: String?) {
                onDecodeEnded(value)
            }
        )
    }

    private fun onDecodeEnded(value: String?) {
        // A non-null value ends the activity with RESULT_OK. A null value leads to another frame
        // request.
        if (value != null) {
            // Note: コードの値が取得できたので完了
            val intent = Intent().apply {
                putExtra(RESULT_EXTRA_DATA, value)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        else {
            // Note: コードの取得に失敗したので、再度呼び出し
            Handler().postDelayed({
                // The 500 ms delay keeps consecutive failed attempts at least that far apart.
                requestPreviewFrame()
            }, 500)
        }
    }

}
