package jp.raltetro.dokonokoapp.view.util

/**
 * The result is truncated: 10 at density 2.625 gives 26.
 */
fun Int.toPixel(): Int = (this * ScreenInfo.density).toInt()
