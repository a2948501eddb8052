/*
 * Paints the parts of its own bounds that lie outside a rounded rectangle matching its size. Laid
 * over other content, it makes that content's corners look rounded. The fill uses coloredPaint
 * when one is set and otherwise falls back to the shared white paint in the companion object.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.view.View
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.toPixel

class RoundedCornerFrameView(context: Context) : View(context) {

    var coloredPaint: Paint? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val path = Path()
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)

        // Fill only the area outside the rounded rectangle
        path.fillType = Path.FillType.INVERSE_EVEN_ODD
        canvas.drawPath(path, coloredPaint ?: paint)
    }

    companion object {
        /**
         * Computed once, when the companion is first used, by converting 10 with toPixel. The same
         * radius serves both axes of every corner.
         */
        val radius = 10.toPixel().toFloat()

        val paint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.WHITE
            isAntiAlias = true
        }

        val paint_yellow = Paint().apply {
            style = Paint.Style.FILL
            // Reads RaltetroApp.context when the companion initializes, so that context must be
            // available before this class is first used.
            color = ContextCompat.getColor(RaltetroApp.context, R.color.colorPrimary)
            isAntiAlias = true
        }

    }
}
