/*
 * Crops, rotates, shrinks and optionally circle-masks a bitmap, configured through chained setters
 * that each store state and return the same editor. run reads that stored state only when its
 * closure executes, so setters must be called before run. Each setter overwrites its value except
 * rotate, which accumulates. The steps apply in a fixed order: crop with rotation, then resize,
 * then the circle mask, with the result handed to onFinish through DefaultDispatch.async's
 * completion.
 */
package jp.raltetro.dokonokoapp.photo.model

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader

import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch

class PhotoEditor {
    private var src: Bitmap? = null
    /**
     * Starts empty, and a zero-width rect makes Bitmap.createBitmap throw, so cropRect must be set
     * to a non-empty area inside the source before run.
     */
    private var cropRect = Rect()
    /**
     * Each rotate call post-multiplies onto this matrix, so calling rotate(90) twice gives 180
     * degrees.
     */
    private var mat = Matrix()
    private var isCircle = false
    private var maxSize = PhotoSize()

    fun source(bm: Bitmap): PhotoEditor {
        this.src = bm
        return this
    }

    fun cropRect(rect: Rect): PhotoEditor {
        cropRect.set(rect)
        return this
    }

    fun rotate(degree: Int): PhotoEditor {
        mat.postRotate(degree.toFloat())
        return this
    }

    fun cropAsCircle(flag: Boolean): PhotoEditor {
        isCircle = flag
        return this
    }

    fun maxSize(size: PhotoSize): PhotoEditor {
        maxSize = size
        return this
    }

    /**
     * With no source set, nothing is dispatched and onFinish is never invoked.
     */
    fun run(onFinish: (Bitmap?) -> Unit) {
        src?.let {
            DefaultDispatch.async(
                    closure = {
                        var modified = Bitmap.createBitmap(
                            src,
                            cropRect.left,
                            cropRect.top,
                            cropRect.width(),
                            cropRect.height(),
                            mat,
                            true
                        )
                        modified = resize(modified, maxSize)
                        if (isCircle) {
                            modified = cropCircle(modified)
                        }
                        return@async modified
                    },
                    completion = {
                        onFinish(it)
                    })
        }
    }

    private fun resize(bm: Bitmap, size: PhotoSize): Bitmap {
        if (size.isNotValid) {
            return bm
        }
        // A bitmap that already fits is returned as is. Otherwise it is scaled down to fit within
        // size.width by size.height, keeping the source proportions.
        if (bm.width <= size.width && bm.height <= size.height) {
            return bm
        }
        // The smaller ratio wins so both sides fit: 4000x3000 into 1000x1000 gives min(0.25,
        // 0.333) = 0.25, so 1000x750, and coerceAtLeast(1) keeps a very thin image from collapsing
        // to zero.
        val scale = minOf(size.width.toFloat() / bm.width, size.height.toFloat() / bm.height)
        val w = (bm.width * scale).toInt().coerceAtLeast(1)
        val h = (bm.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bm, w, h, true)
    }

    private fun cropCircle(bm: Bitmap): Bitmap {
        val dstBmp = Bitmap.createBitmap(bm.width, bm.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dstBmp)

        val rect = Rect(0, 0, bm.width, bm.height)
        val paint= Paint()
        paint.isAntiAlias = true
        paint.isDither = true
        val shader = BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        // The radius is half the width, centred on the image, and pixels outside the circle stay
        // transparent in the ARGB_8888 output.
        canvas.drawCircle(rect.width()/2f, rect.height()/2f, rect.width()/2f, paint)
        // The input is recycled here, so callers must not use it after cropCircle returns.
        bm.recycle()
        return dstBmp
    }
}
