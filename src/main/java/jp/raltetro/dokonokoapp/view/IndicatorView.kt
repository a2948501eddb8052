/*
 * Draws a row of small round page dots and highlights the one at index. Setting count removes
 * every dot and builds that many anew, then reapplies the highlight. Setting index only recolours
 * the existing dots. Either setter may be called first, since a rebuild reads the current index.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.widget.LinearLayout
import jp.raltetro.dokonokoapp.view.util.toPixel
import org.jetbrains.anko.dip
import org.jetbrains.anko.wrapContent

class IndicatorView(context: Context) : LinearLayout(context) {

    private var progresses: List<IndicatorProgress> = emptyList()

    /**
     * Zero leaves the row empty.
     */
    var count: Int = 0
        set(value) {
            field = value
            addIndicator()
        }

    var index: Int = 0
        set(value) {
            field = value
            updateIndicator()
        }

    private fun addIndicator() {
        removeAllViews()
        progresses = (0 until count).map {
            IndicatorProgress(context).apply {
                layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply { setMargins(context.dip(2), 0, context.dip(2), 0) }
            }.also { addView(it) }
        }
        updateIndicator()
    }

    private fun updateIndicator() {
        // An index outside 0 until count highlights no dot.
        progresses.forEachIndexed { i, indicatorProgress -> indicatorProgress.highlighted = i == index }
    }

    class IndicatorProgress(context: Context) : View(context) {

        companion object {
            private val diameter = 6.toPixel()
            /**
             * Normal dots are white at alpha 204 of 255, and highlighted ones are opaque gray.
             */
            private val normalColor = Color.argb(204, 255, 255, 255)
            private val highlightColor = Color.rgb(155, 155, 155)
        }

        /**
         * Repaints only when the value actually changes, so setting the same state again does not
         * invalidate the view.
         */
        var highlighted: Boolean = false
            set(value) {
                val before = field
                field = value
                if (before != field) {
                    paint.color = if (field) highlightColor else normalColor
                    invalidate()
                }
            }

        private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = normalColor
        }

        private val path: Path = Path().apply {
            addOval(RectF(0f, 0f, diameter.toFloat(), diameter.toFloat()), Path.Direction.CW)
        }

        init {
            setBackgroundColor(Color.TRANSPARENT)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // Each dot is a diameter-sized square whatever the spec, which matches the oval path
            // drawn from the origin.
            setMeasuredDimension(diameter, diameter)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawPath(path, paint)
        }
    }
}
