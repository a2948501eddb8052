/*
 * Draws a horizontal track with two draggable knob images and keeps an integer range between 0 and
 * max that the knobs select. Each knob's touch listener turns its horizontal drag into a value on
 * the track and checks the resulting span against limitBottomRange and limitTopRange. If the span
 * is allowed, the listener moves the knob, updates range, redraws and reports to the listener.
 * onLayout places the right knob from range, and onDraw paints the full track and the selected
 * part from the same range, so range is the state shared by the touch handling, layout and
 * drawing.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.toPixel
import kotlin.ranges.IntRange
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.wrapContent

class RangeSeekBar(context: Context) : FrameLayout(context) {

    private val linePaint = Paint().apply {
        strokeWidth = context.dip(4).toFloat()
        color = Color.LTGRAY
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }

    private val rangePaint = Paint().apply {
        strokeWidth = context.dip(4).toFloat()
        color = ContextCompat.getColor(context, R.color.blue)
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    val max = 100
    var range = 0..100
    /**
     * Largest and smallest allowed span (end minus start) of range; a drag that would leave the
     * span outside these bounds is ignored.
     */
    var limitTopRange = max
    var limitBottomRange = 0

    private val leftKnob: ImageView
    private val rightKnob: ImageView

    /**
     * Raw screen x of the last accepted touch point, shared by both knobs; rejected moves leave it
     * unchanged, so the next move is measured from the last accepted position.
     */
    private var lastX = 0f
    private var listener: OnRangeChangeListener? = null

    init {
        // FrameLayout skips onDraw by default, so this is needed for the track to be painted.
        setWillNotDraw(false)
        leftKnob = imageView(R.drawable.raltetro_video_range_knob_left) {
            layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent)
            setOnTouchListener { view, motionEvent ->
                var result = false
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastX = motionEvent.rawX
                        result = true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        lastX = 0f
                        result = true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val newX = view.x + motionEvent.rawX - lastX
                        // Maps the knob's left edge onto the track width left after removing two
                        // knob widths; with width 480 and knobWidth 80, newX 160 gives 160 / 320 =
                        // 0.5 and a value of 50.
                        val afterPercent = newX / (this@RangeSeekBar.width - knobWidth * 2)
                        val afterValue = (afterPercent * max).toInt()
                        // A move is applied only if the knob stays right of 0 and the span from
                        // the new start to the current end lies within the limits; for range
                        // 20..80 and limitBottomRange 10, a start of 75 leaves a span of 5 and is
                        // refused.
                        if (newX <= 0) {
                        } else if (range.endInclusive - afterValue < limitBottomRange) {
                        } else if (limitTopRange < range.endInclusive - afterValue) {
                            // 最大値を超えないようにする
                        } else {
                            view.x = newX
                            range = afterValue..range.endInclusive
                            lastX = motionEvent.rawX
                            this@RangeSeekBar.invalidate()
                            listener?.onChangeBottomRange(range.start, range)
                            result = true
                        }
                    }
                }
                result
            }
        }

        rightKnob = imageView(R.drawable.raltetro_video_range_knob_right) {
            layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent)
            setOnTouchListener { view, motionEvent ->
                var result = false
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastX = motionEvent.rawX
                        result = true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        lastX = 0f
                        result = true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val newX = view.x + motionEvent.rawX - lastX
                        // The right knob's x is offset by one knobWidth, matching onLayout, so
                        // that offset is subtracted before scaling.
                        val afterPercent = (newX - knobWidth) / (this@RangeSeekBar.width - knobWidth * 2)
                        val afterValue = (afterPercent * max).toInt()
                        if (this@RangeSeekBar.width - knobWidth <= newX) {
                            // 範囲をはみ出ないようにする
                        } else if (afterValue - range.start < limitBottomRange) {
                            // 最小値に達していないようにする
                        } else if (limitTopRange < afterValue - range.start) {
                            // 最大値を超えないようにする
                        } else {
                            view.x = newX
                            range = range.start..afterValue
                            lastX = motionEvent.rawX
                            this@RangeSeekBar.invalidate()
                            listener?.onChangeTopRange(range.endInclusive, range)
                            result = true
                        }
                    }
                }
                result
            }
        }
    }

    companion object {
        private val knobWidth = 40.toPixel()
        private val sideMargin = knobWidth
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Keeps the width given by the parent but always fixes the height at 40 dp.
        setMeasuredDimension(measuredWidth, dip(40))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        rightKnob.x = knobWidth + (measuredWidth - knobWidth * 2) * range.endInclusive / max.toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawLine(sideMargin.toFloat(), height / 2f, width.toFloat() - sideMargin, height / 2f, linePaint)
        // The selected segment uses the same mapping as the track: value / max across the width
        // minus both side margins.
        canvas.drawLine(sideMargin + (width - sideMargin * 2) * (range.start / max.toFloat()), height / 2f, sideMargin + (width - sideMargin * 2) * (range.endInclusive / max.toFloat()), height / 2f, rangePaint)
    }


    fun setOnRangeChangeListener(listener: OnRangeChangeListener) {
        this.listener = listener
    }

    interface OnRangeChangeListener {
        fun onChangeBottomRange(bottom: Int, range: IntRange)

        fun onChangeTopRange(top: Int, range: IntRange)
    }
}
