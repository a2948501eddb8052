/*
 * A Button styled from resources. It sets the text size in pixels from a dimension, uses zero
 * padding and centers the text. The background drawable is chosen by type. After normal measuring,
 * the height is forced to the rounded_button_height dimension while the measured width is kept.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button

import jp.raltetro.dokonokoapp.R

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dimen
import org.jetbrains.anko.padding

class RoundedButton(
        context: Context,
        type: Int = TYPE_NORMAL
): Button(context) {

    companion object {
        val TYPE_NORMAL = 0
        val TYPE_BORDERLESS = 1
    }

    init {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.rounded_button_title_font).toFloat())
        padding = 0
        // Any type other than TYPE_BORDERLESS, including unknown values, gets the normal button
        // drawable.
        backgroundDrawable = ContextCompat.getDrawable(context, when (type) {
            TYPE_BORDERLESS -> R.drawable.raltetro_borderless_button
            else -> R.drawable.raltetro_button
        })
        gravity = Gravity.CENTER
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, dimen(R.dimen.rounded_button_height))
    }
}
