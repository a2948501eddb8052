/*
 * Draws a horizontal separator under each currently attached RecyclerView child, spanning the
 * parent's width inside its left and right padding. The colour and stroke width come from
 * resources.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko.dimen

class ListDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val paint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.separator)
        strokeWidth = context.dimen(R.dimen.separator_height).toFloat()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()

        for (i in 0..(parent.childCount - 1)) {
            val child = parent.getChildAt(i)
            val lp = child.layoutParams as RecyclerView.LayoutParams
            // For example, a child bottom of 120 plus a bottom margin of 8 puts the line at y =
            // 128; no item offsets are reserved, so the stroke overlaps neighbouring content.
            val top = (child.bottom + lp.bottomMargin).toFloat()

            c.drawLine(left, top, right, top, paint)
        }
    }
}
