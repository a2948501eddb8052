/*
 * Shows one image full screen under a matrix transform and drives that transform from touch
 * gestures. Touch events go to a GestureDetector and a ScaleGestureDetector, whose callbacks below
 * pan and pinch the shared matrix `mat`. `mat` always maps `drawableRect` (the drawable's
 * intrinsic bounds) onto the screen. While the image is not zoomed, a drag moves it freely, and on
 * release it either springs back to fit-center or calls `onFinishListener`. While zoomed, pans
 * stop at the edges, and after a pinch the image snaps back to the view edges.
 */
package jp.raltetro.dokonokoapp.post.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

import jp.raltetro.dokonokoapp.view.URLImageView

class GalleryImageView(context: Context) : URLImageView(context), GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    var onFinishListener: (() -> Unit)? = null
    var scrollListener: (() -> Unit)? = null
    var singleTapListener: (() -> Unit)? = null
    var zoomListener: (() -> Unit)? = null
    private val mat = Matrix()
    private val gestureDetector = GestureDetector(context, this)
    private val scaleDetector = ScaleGestureDetector(context, this)
    private var isScalling = false
    private var doneFit = false
    private var startingScale = 0f

    /**
     * Intrinsic bounds of the current drawable; an empty rect when the drawable is null. Used as
     * the source rect for every setRectToRect.
     */
    private var drawableRect: RectF

    init {
        setBackgroundColor(Color.BLACK)
        scaleType = ImageView.ScaleType.MATRIX
        drawableRect = RectF()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        val origin = getDrawable()
        super.setImageDrawable(drawable)

        // Must be updated before the ratio check and before any matrix helper below reads the
        // image bounds.
        drawableRect = drawable?.let {
            RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        } ?: RectF()

        // Only when replacing an existing drawable. With an equal aspect ratio, the current zoom
        // and pan carry over to the new image; otherwise the new image is center-cropped.
        if (drawable != null) origin?.let {
            val newRatio = drawableRect.width() / drawableRect.height()
            val originRatio = origin.intrinsicWidth.toFloat() / origin.intrinsicHeight.toFloat()

            if (originRatio == newRatio)
                fitToDrawable(origin)
            else
                zoomCenterCrop()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs once, at the first layout that has both a drawable and a non-zero size, because
        // zoomCenterCrop needs the view's width and height.
        if (!doneFit && getDrawable() != null && width > 0 && height > 0) {
            zoomCenterCrop()
            doneFit = true
        }

    }

    /**
     * Both detectors see every event. Returning true keeps the gesture stream coming to this view,
     * and lifting the finger (or cancelling) ends the drag.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                endScroll()
            }
        }
        return true
    }

    private fun applyMatrix(mod: (Matrix) -> Unit) {
        mod(mat)
        setImageMatrix(mat)
        invalidate()
    }

    /**
     * Adds a translation by half the size difference, which centers the image only if its mapped
     * rect currently starts at (0,0), as it does right after setScale.
     */
    private fun centering() {
        getImageRect().let {
            mat.postTranslate((width - it.width()) / 2f, (height - it.height()) / 2f)
            setImageMatrix(mat)
            invalidate()
        }
    }

    private fun animateFitCenter() {
        val dw = width.toFloat()
        val dh = height.toFloat()
        val w = getDrawable().intrinsicWidth.toFloat()
        val h = getDrawable().intrinsicHeight.toFloat()

        val scale = Math.min(dw / w, dh / h)
        val rw = w * scale
        val rh = h * scale
        val marginX = (dw - rw) / 2f
        val marginY = (dh - rh) / 2f
        val targetRect = RectF(marginX, marginY, marginX + rw, marginY + rh)

        animateToRect(targetRect)
    }

    /**
     * Interpolates position and size linearly over 200 ms. Each frame rebuilds `mat` from scratch
     * with setRectToRect instead of stacking changes on top of it.
     */
    private fun animateToRect(targetRect: RectF) {
        val srcRect = getImageRect()

        val moveX = targetRect.left - srcRect.left
        val moveY = targetRect.top - srcRect.top
        val adjustW = targetRect.width() - srcRect.width()
        val adjustH = targetRect.height() - srcRect.height()
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 200
            addUpdateListener {
                val r = it.animatedValue as Float
                val rect = RectF()
                rect.left = srcRect.left + moveX * r
                rect.top = srcRect.top + moveY * r
                rect.right = rect.left + srcRect.width() + adjustW * r
                rect.bottom = rect.top + srcRect.height() + adjustH * r
                applyMatrix {
                    it.setRectToRect(drawableRect, rect, Matrix.ScaleToFit.FILL)
                }
            }
            start()
        }
    }

    private fun fitTo(dw: Float, dh: Float) {
        val w = getDrawable().intrinsicWidth.toFloat()
        val h = getDrawable().intrinsicHeight.toFloat()

        val scale = Math.min(dw / w, dh / h)
        mat.setScale(scale, scale)
        setImageMatrix(mat)
        invalidate()
    }

    /**
     * Uses the larger scale so the image covers the view. Example: an 800×600 drawable in a
     * 1080×1920 view gives max(1.35, 3.2) = 3.2, so 2560×1920, then centering shifts it left by
     * 740.
     */
    private fun zoomCenterCrop() {
        val w = getDrawable().intrinsicWidth.toFloat()
        val h = getDrawable().intrinsicHeight.toFloat()

        val scale = Math.max(width / w, height / h)
        mat.setScale(scale, scale)
        setImageMatrix(mat)
        invalidate()

        centering()
    }

    private fun fitCenter() {
        fitToScreen()
        centering()
    }

    private fun fitToScreen() {
        fitTo(width.toFloat(), height.toFloat())
    }

    /**
     * After super.setImageDrawable, getDrawable() is already the new drawable. The old drawable's
     * on-screen rect is computed with the current `mat`, and the new image is then mapped onto
     * that rect.
     */
    private fun fitToDrawable(theDrawable: Drawable) {
        val sr = RectF(0f, 0f, getDrawable().intrinsicWidth.toFloat(), getDrawable().intrinsicHeight.toFloat())
        val dr = RectF(0f, 0f, theDrawable.intrinsicWidth.toFloat(), theDrawable.intrinsicHeight.toFloat())

        mat.mapRect(dr)
        mat.setRectToRect(sr, dr, Matrix.ScaleToFit.FILL)
        setImageMatrix(mat)
        invalidate()
    }

    private fun zoom(focusX: Float, focusY: Float, scale: Float) {
        mat.postScale(scale, scale, focusX, focusY)
        setImageMatrix(mat)
        invalidate()
    }

    /**
     * Finishes if the view's center point lies outside the dragged image; otherwise it animates
     * back to fit-center. A release while zoomed changes nothing.
     */
    private fun endScroll() {
        if (!isZoomed()) {
            val rect = getImageRect()
            if (height / 2 < rect.top || rect.bottom < height / 2
                    || width / 2 < rect.left || rect.right < width / 2) {
                onFinishListener?.invoke()
            } else {
                animateFitCenter()
            }
        }
    }

    private fun getImageRect(): RectF {
        val r = RectF(0f, 0f, getDrawable().intrinsicWidth.toFloat(), getDrawable().intrinsicHeight.toFloat())
        mat.mapRect(r)
        return r
    }

    /**
     * 1 means the image exactly fits the view in its tighter dimension; a center-cropped image of
     * differing aspect counts as above 1.
     */
    private fun getScale(): Float {
        val src = getImageRect()
        return Math.max(src.width() / width, src.height() / height)
    }

    private fun isZoomed(): Boolean {
        // The small margin absorbs float rounding so an exactly fitted image does not count as
        // zoomed.
        return 1.001f < getScale()
    }

    override fun onShowPress(e: MotionEvent?) {
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        singleTapListener?.invoke()
        return true
    }

    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    /**
     * The distances are the previous position minus the current one, so the image is moved by
     * their negation.
     */
    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        scrollListener?.invoke()
        if (!isZoomed()) {
            applyMatrix {
                it.postTranslate(-distanceX, -distanceY)
            }
        } else {
            var refX = distanceX
            var refY = distanceY

            // Clamping is skipped while a pinch is in progress.
            if (!isScalling) {
                val matrix = Matrix()
                matrix.postTranslate(-distanceX, -distanceY)

                val r = RectF()
                // `r` is where the image would land after this step.
                matrix.mapRect(r, getImageRect())

                if (width < r.width()) {
                    // Example: if the left edge would land at 30, adding 30 moves the image 30
                    // further left so that edge sits exactly at 0. The right edge is pinned to
                    // `width` the same way.
                    if (0 <= r.left) {
                        refX += r.left
                    } else if (r.right <= width) {
                        refX -= (width - r.right)
                    }
                }

                if (height < r.height()) {
                    if (0 <= r.top) {
                        refY += r.top
                    } else if (r.bottom <= height) {
                        refY -= (height - r.bottom)
                    }
                } else {
                    // An image no taller than the view cannot move vertically while zoomed;
                    // horizontally there is no such lock.
                    refY = 0f
                }
            }

            mat.postTranslate(-refX, -refY)
            setImageMatrix(mat)
            invalidate()
        }
        return true
    }

    override fun onLongPress(e: MotionEvent?) {
    }

    override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
        zoomListener?.invoke()
        // Remembered so onScaleEnd can tell whether this pinch started from a fitted image.
        startingScale = getScale()
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector?) {
        if (isZoomed()) {
            getImageRect().let {
                val result = RectF(it)

                // Per axis, the target rect is centered if the image is smaller than the view;
                // otherwise any gap at the start or end edge is closed.
                if (result.height() < height) {
                    result.offsetTo(result.left, (height - result.height()) / 2f)
                } else if (0 < result.top) {
                    result.offsetTo(result.left, 0f)
                } else if (result.bottom < height) {
                    result.offset(0f, height - result.bottom)
                }

                if (result.width() < width) {
                    result.offsetTo((width - result.width()) / 2f, result.top)
                } else if (0 < result.left) {
                    result.offsetTo(0f, result.top)
                } else if (result.right < width) {
                    result.offset(width - result.right, 0f)
                }

                // Animates only when at least one edge actually needs to move.
                if (result != it) {
                    animateToRect(result)
                }
            }
        } else if (startingScale <= 1) {
            onFinishListener?.invoke()
        }
        isScalling = false
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        isScalling = true
        val matrix = Matrix(mat)
        matrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)

        val rect = RectF()
        matrix.mapRect(rect, drawableRect)
        // Example: in a 1080-wide view any step making the image wider than 3240 is dropped whole,
        // not clamped to 3240.
        val isSuccessZoom = !(width * 3f < rect.width()) //  3 times

        if (isSuccessZoom) {
            mat.setRectToRect(drawableRect, rect, Matrix.ScaleToFit.FILL)
            setImageMatrix(mat)
            invalidate()
        }
        return true
    }

}
