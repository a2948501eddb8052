/*
 * Shows the camera preview on a SurfaceView. connectToCamera picks the best preview size, applies
 * it and the display orientation to the shared RaltetroCamera, and starts the preview on this
 * holder. onMeasure then sizes the view to the screen width from the stored size. surfaceChanged
 * re-attaches the holder and restarts the preview whenever the surface changes.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.content.Context
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.RelativeLayout
import jp.raltetro.dokonokoapp.photo.model.RaltetroCamera
import jp.raltetro.dokonokoapp.view.util.ScreenInfo

class CameraSurfaceView(context: Context) : SurfaceView(context), CameraSurface, SurfaceHolder.Callback {

    private val surfaceHolder = holder.apply {
        // Registering here makes surfaceChanged fire for this view's own surface.
        addCallback(this@CameraSurfaceView)
    }
    /**
     * Held in view orientation, with width and height swapped when the camera is rotated; stays
     * null until connectToCamera runs.
     */
    private var previewSize: Size? = null

    override fun connectToCamera() {
        val previewCamSize = RaltetroCamera.getBestPreviewSize()
        previewSize = if (previewCamSize != null) {
            if (RaltetroCamera.isRotated) Size(previewCamSize.height, previewCamSize.width)
            else Size(previewCamSize.width, previewCamSize.height)
        } else {
            null
        }
        RaltetroCamera.apply {
            // A null best size throws here, after previewSize has already been cleared to null.
            applyPreviewSize(previewCamSize ?: throw NullPointerException())
            applyDisplayOrientation()
            device?.apply {
                setPreviewDisplay(surfaceHolder)
                startPreview()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        previewSize?.apply {
            // Example: screen width 1080 and preview 720x960 give a ratio of 1.5, so w=1080,
            // h=1440, diff=360 and a top margin of -180.
            val ratio = ScreenInfo.width.toFloat() / width
            val w = (width * ratio).toInt()
            val h = (height * ratio).toInt()

            val diff = if (w < h) h - w
                       else 0

            (layoutParams as RelativeLayout.LayoutParams).apply{
                width = w
                height = h
                setMargins(0, -diff / 2, 0, 0)
                layoutParams = this
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        if (surfaceHolder.surface == null) return
        // The preview is stopped before the holder is attached again, then restarted on the
        // changed surface.
        RaltetroCamera.device?.stopPreview()

        RaltetroCamera.device?.apply {
            setPreviewDisplay(surfaceHolder)
            startPreview()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
    }

}
