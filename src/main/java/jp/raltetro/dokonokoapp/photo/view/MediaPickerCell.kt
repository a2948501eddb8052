/*
 * Builds one square grid cell: an image cropped to fill the cell, with a small label pinned to the
 * bottom-right corner above it. The label stays hidden until the adapter shows it for videos. The
 * cell takes every touch itself and adds a ripple, so it reacts as a single clickable unit.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class MediaPickerCell(context: Context) : FrameLayout(context) {
    /**
     * Both views are assigned in init, so they are set before any caller can read them.
     */
    lateinit var imageView: ImageView
    lateinit var label: TextView

    init {
        // One dp on each side leaves a two dp gap between neighbouring cells.
        padding = context.dip(1)
        imageView = imageView {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
            }

        label = textView {
                // Half-transparent black behind the white text keeps the label readable over any
                // image.
                backgroundColor = Color.argb(0x80, 0x00, 0x00, 0x00)
                textColor = Color.WHITE
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                visibility = View.INVISIBLE
                layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                    gravity = Gravity.BOTTOM or Gravity.RIGHT
                }
            }

        addRipple()
    }

    // Keep touches on the cell itself so the whole cell acts as one click target.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true
    }
}
