/*
 * Draws a thirds grid over the preview, made of two horizontal and two vertical lines in the
 * cameraGridGuide colour. setWillNotDraw(false) is required because a FrameLayout otherwise skips
 * onDraw.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.toPixel

class GridGuideView(context: Context) : FrameLayout(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.cameraGridGuide)
        strokeWidth = 1.toPixel().toFloat()
    }

    init {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()

        // Each group of four floats is x0, y0, x1, y1; for a height of 900 the horizontal lines
        // fall at 300 and 600.
        val lines = floatArrayOf(
                0f, height / 3f, w, height / 3f,
                0f, height * 2 / 3f, w, height * 2 / 3f,
                width / 3f, 0f, width / 3f, h,
                width * 2 / 3f, 0f, width * 2 / 3f, h
        )

        canvas.drawLines(lines, paint)
    }
}
