/*
 * Shows the camera preview on a TextureView and reports taps to the presenter. connectToCamera
 * applies the preview size and orientation to RaltetroCamera and starts the preview only if the
 * texture already exists. Otherwise onSurfaceTextureAvailable starts it once the texture is ready,
 * so the two can arrive in either order. onMeasure fits the width to the screen the same way the
 * SurfaceView variant does, and destroying the texture stops the preview.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Handler
import android.view.MotionEvent
import android.view.TextureView
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.photo.model.RaltetroCamera
import jp.raltetro.dokonokoapp.photo.presenter.CameraPresenter
import jp.raltetro.dokonokoapp.view.util.ScreenInfo

class CameraTextureView(context: Context, private val presenter: CameraPresenter) : TextureView(context), CameraSurface, TextureView.SurfaceTextureListener {

    /**
     * Holds (width, height) in view orientation, swapped when the camera is rotated.
     */
    private var previewSize: Pair<Int, Int>? = null

    init {
        surfaceTextureListener = this@CameraTextureView
    }

    override fun connectToCamera() {
        val previewCamSize = RaltetroCamera.getBestPreviewSize()
        previewSize = if (previewCamSize != null) {
            if (RaltetroCamera.isRotated) Pair(previewCamSize.height, previewCamSize.width)
            else Pair(previewCamSize.width, previewCamSize.height)
        } else {
            null
        }
        RaltetroCamera.apply {
            applyPreviewSize(previewCamSize ?: throw NullPointerException())
            applyDisplayOrientation()
            device?.apply {
                // With no texture yet, this skips attaching and onSurfaceTextureAvailable starts
                // the preview later.
                if (surfaceTexture == null) return@apply
                setPreviewTexture(surfaceTexture)
                startPreview()
            }
        }
        // Forces onMeasure to run again with the newly stored previewSize.
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        previewSize?.apply {
            // The ratio is screen width over preview width, so w comes out as the screen width,
            // give or take float truncation.
            val ratio = ScreenInfo.width.toFloat() / first
            val w = (first.toFloat() * ratio).toInt()
            val h = (second.toFloat() * ratio).toInt()

            // Example: a 1080x1440 result gives diff=360, and the top margin of -180 moves the
            // view up by half its excess height over width.
            val diff = if (w < h) h - w
            else 0

            (layoutParams as FrameLayout.LayoutParams).apply {
                width = w
                height = h
                setMargins(0, -diff / 2, 0, 0)
                layoutParams = this
            }
        }
    }

    /**
     * On ACTION_DOWN the presenter is told first; both branches still return super's result.
     */
    override fun onTouchEvent(event: MotionEvent) = when (event.action) {
        MotionEvent.ACTION_DOWN -> {
            presenter.onPreviewTap()
            super.onTouchEvent(event)
        }
        else -> super.onTouchEvent(event)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        RaltetroCamera.device?.apply {
            surface?.let {
                // Below API 17 the attach is delayed 100 ms. Handler() binds to the calling
                // thread's looper, so the delayed block runs on that same thread.
                if (Build.VERSION.SDK_INT < 17) {
                    (Handler()).postDelayed(object : Runnable {
                        override fun run() {
                            setPreviewTexture(surface)
                            startPreview()
                        }
                    }, 100)
                } else {
                    setPreviewTexture(surface)
                    startPreview()
                }
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
        RaltetroCamera.device?.stopPreview()
        // Returning true lets the TextureView release the SurfaceTexture itself once the preview
        // has stopped.
        return true
    }
}
