package jp.raltetro.dokonokoapp.view.util

import jp.raltetro.dokonokoapp.RaltetroApp

/**
 * The result is truncated: 10 at density 2.625 gives 26.
 */
fun Int.toPixel(): Int = (this * ScreenInfo.density).toInt()

/**
 * The size of the screen in pixels and its density, read from the display metrics on each access.
 */
object ScreenInfo {
    private val metrics get() = RaltetroApp.context.resources.displayMetrics

    val width: Int get() = metrics.widthPixels
    val height: Int get() = metrics.heightPixels
    val density: Float get() = metrics.density
}
