/*
 * Shows a photo through a single Matrix so the user can pan and pinch-zoom while the image always
 * covers the view, and reports which part of the original photo is visible. setImageBitmap must
 * come first: it shrinks large bitmaps, records the shrink factor, sizes bitmapRect and viewport,
 * and fits the image. Touch events feed a scale detector and a gesture detector, whose onScale and
 * onScroll callbacks rewrite mat. getBitmapDirtyRect reads mat back to map the viewport into
 * original pixel coordinates.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.support.v4.view.GestureDetectorCompat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

import jp.raltetro.dokonokoapp.view.util.ScreenInfo

import kotlin.math.max
import kotlin.math.min

class PhotoScaleView(context: Context):
        ImageView(context),
        GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener{

    /**
     * The bitmap as passed in, before any downscaling, so its pixels match the rectangle returned
     * by getBitmapDirtyRect.
     */
    var sourceBitmap: Bitmap? = null
        private set

    private val gestureDetector = GestureDetectorCompat(context, this)
    private val scaleDetector = ScaleGestureDetector(context, this)

    init{
        scaleType = ImageView.ScaleType.MATRIX
    }
    /**
     * Original size divided by displayed size; stays 1 when both sides fit within 1024.
     */
    private var sourceRatio = 1.0f
    override fun setImageBitmap(bm: Bitmap?) {
        var bitmap = bm
        if(bm!= null){
            if(1024 >= bm.width && 1024 >= bm.height){
                sourceRatio = 1f
            }
            else {
                // The longest side becomes 1024: a 4000x3000 photo gives ratio 3.90625 and a
                // 1024x768 displayed bitmap, and min stops rounding from passing 1024.
                sourceRatio = max(bm.width, bm.height).toFloat() / 1024
                bitmap = Bitmap.createScaledBitmap(bm,
                        min((bm.width / sourceRatio).toInt(), 1024),
                        min((bm.height / sourceRatio).toInt(), 1024),
                        false)
            }
        }

        super.setImageBitmap(bitmap)
        this.sourceBitmap = bm

        viewport.right = ScreenInfo.width.toFloat()
        // This reads layoutParams.height, so layout params with a fixed height must be set before
        // a bitmap is given.
        viewport.bottom = this.layoutParams.height.toFloat()

        if(bitmap != null) {
            bitmapRect.right = bitmap.width.toFloat()
            bitmapRect.bottom = bitmap.height.toFloat()

            scaleToFill()
        }

    }
    /**
     * Both detectors see every event, and returning true keeps the rest of the gesture coming to
     * this view.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)

        return true
    }
    override fun computeScroll() {
        super.computeScroll()
    }

    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(x, y)
    }

    private val mat = Matrix()
    private val bitmapRect = RectF()
    private val viewport = RectF()

    // Heavily depended on SAME ORIGINAL scale in x,y
    fun getBitmapDirtyRect(): Rect{
        // The method maps bitmapRect through mat to get the shown scale and offset, turns the
        // viewport into displayed-bitmap coordinates, then multiplies by sourceRatio. Example: a
        // 4000x3000 source shown as 1024x768 in a 1080x1080 view after scaleToFill gives scale
        // 1.40625, viewX 128 and width 768, so the rect spans x 500 to 3500 and y 0 to 3000.
        var m1 = RectF()
        mat.mapRect(m1,bitmapRect)

        val scale = m1.width() / bitmapRect.width()
        val viewWidth = viewport.width() / scale
        val viewHeight = viewport.height() / scale

        val viewX = -m1.left / scale
        val viewY = -m1.top / scale

        return Rect(
            (sourceRatio*viewX).toInt(),
            (sourceRatio*viewY).toInt(),
            (sourceRatio*(viewX + viewWidth)).toInt(),
            (sourceRatio*(viewY + viewHeight)).toInt()
        )
    }

    private fun scaleToFill(){
        mat.reset()
        val m1 = RectF()
        mat.mapRect(m1,bitmapRect)
        // The larger ratio makes the image cover the viewport, and the overflow is centered:
        // 1024x768 in 1080x1080 scales by 1.40625 to 1440x1080 and shifts left by 180.
        val scale = max(viewport.width() / m1.width(),
                viewport.height() / m1.height()
        )
        mat.let{
            it.postScale(scale,scale)
            it.postTranslate(
                    -(m1.width() * scale - viewport.width()) / 2,
                    -(m1.height() * scale - viewport.height()) / 2
            )
        }
        imageMatrix = mat

        invalidate()
    }

    private fun applyMatrix(mod: (Matrix) -> Unit){
        mod(mat)
        imageMatrix = mat
        invalidate()
    }

    /** Gesture implements **/

    override fun onShowPress(e: MotionEvent) = Unit
    override fun onSingleTapUp(e: MotionEvent) = true
    override fun onDown(e: MotionEvent) = true

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        var m1 = Matrix(mat)
        m1.postTranslate(-distanceX,-distanceY)
        var distX = distanceX
        var distY = distanceY

        var m2 = RectF()
        m1.mapRect(m2,bitmapRect)
        // The move is tried on a copy and dropped for each axis where it would open a gap at the
        // view's edge; the other axis still moves.
        if(0 < m2.left || m2.right < viewport.right)
            distX = 0f
        if(0 < m2.top || m2.bottom < viewport.bottom)
            distY = 0f

        mat.postTranslate(-distX, -distY)
        imageMatrix = mat
        invalidate()
        return true
    }

    override fun onLongPress(e: MotionEvent) =Unit

    /** Scale implements **/
    override fun onScaleEnd(detector: ScaleGestureDetector) = Unit
    override fun onScaleBegin(detector: ScaleGestureDetector) = true

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        detector.let {
            val m1 = Matrix(mat)
            m1.postScale(it.scaleFactor,it.scaleFactor,it.focusX,it.focusY)
            val predictedRect = RectF()
            m1.mapRect(predictedRect,bitmapRect)

            // The predicted rect is grown to cover the viewport at origin 0,0, which stops zooming
            // out below fill.
            val constraint = RectF(predictedRect)
            if(0 < constraint.left)constraint.left = 0f
            if(constraint.right < viewport.right)constraint.right = viewport.right
            if(0 < constraint.top)constraint.top = 0f
            if(constraint.bottom < viewport.bottom)constraint.bottom = viewport.bottom

            val sRatio = bitmapRect.width() /
                    bitmapRect.height()
            val cRatio = constraint.width() / constraint.height()

            // One axis is stretched about the constraint's center to restore the bitmap's aspect
            // ratio: 1024x768 (ratio 1.333) in a 1080x1080 constraint gets scaleX 1.333, giving
            // width 1440.
            var scaleX = 1f
            var scaleY = 1f

            // Keep image ratio by abandoning edge crop
            if(sRatio < cRatio) scaleY = cRatio / sRatio
            else scaleX = sRatio / cRatio

            var m2 = Matrix()
            m2.setScale(scaleX,scaleY,constraint.centerX(),constraint.centerY())
            m2.mapRect(constraint)

            mat.setRectToRect(bitmapRect,constraint, Matrix.ScaleToFit.FILL)
            imageMatrix = mat
            invalidate()
        }
        return true
    }



}
