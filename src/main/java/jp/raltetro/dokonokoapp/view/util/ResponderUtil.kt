/*
 * Gives views touch feedback. Plain Views get a theme-resolved or circular ripple as their
 * background, FrameLayouts get it as their foreground, and all of them are then made clickable.
 */
package jp.raltetro.dokonokoapp.view.util

import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.FrameLayout

import jp.raltetro.dokonokoapp.R

fun View.addRipple(borderless: Boolean = true) {
    // Resolves the ripple from the current theme. The typed array must be recycled after reading
    // index 0.
    context.obtainStyledAttributes(intArrayOf(
            if (borderless) {
                R.attr.selectableItemBackgroundBorderless
            } else {
                R.attr.selectableItemBackground
            }
    )).apply {
        background = getDrawable(0)
        recycle()
    }
    isClickable = true
    isFocusable = true
}

fun View.addCircleRipple() {
    // Below Lollipop the background is cleared to null, which drops any existing background.
    if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
        background = ContextCompat.getDrawable(context, R.drawable.raltetro_circle_ripple)
    } else {
        background = null
    }
    isClickable = true
    isFocusable = true
}

fun FrameLayout.addRipple() {
    // Setting the foreground keeps the layout's own background. These FrameLayout variants do not
    // set focusable.
    context.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackgroundBorderless)).apply {
        foreground = getDrawable(0)
        recycle()
    }
    isClickable = true
}

fun FrameLayout.addCircleRipple() {
    // Below Lollipop the existing foreground stays unchanged.
    if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
        foreground = ContextCompat.getDrawable(context, R.drawable.raltetro_circle_ripple)
    }
    isClickable = true
}
