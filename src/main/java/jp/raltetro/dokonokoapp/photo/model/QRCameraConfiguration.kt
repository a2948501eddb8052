/*
 * Picks a camera preview size close to the screen and a square framing rectangle for QR scanning,
 * both taken from ScreenInfo and the given Camera.Parameters. getFramingRect calls
 * getBestPreviewSize and centres a square inside the chosen preview.
 */
package jp.raltetro.dokonokoapp.photo.model

import android.graphics.Rect
import android.hardware.Camera
import jp.raltetro.dokonokoapp.view.util.ScreenInfo

class QRCameraConfiguration(private val parameters: Camera.Parameters) {

    companion object {
        private val MIN_PREVIEW_PIXELS = 480 * 320
        private val MAX_ASPECT_DISTORTION = 0.15

        private val MIN_FRAMING_PIXELS = 240
        private val MAX_FRAMING_PIXELS = 675
    }

    fun getBestPreviewSize(): Camera.Size {

        val screenWidth = ScreenInfo.width
        val screenHeight = ScreenInfo.height
        val screenAspectRatio = screenWidth.toDouble() / screenHeight.toDouble()
        var best: Camera.Size? = null

        val list: List<Camera.Size> = parameters.supportedPreviewSizes
        // Largest sizes are tried first, so on equal closeness the earlier, larger candidate stays
        // best.
        val sorted = list.sortedByDescending {  it.width * it.height}

        for (s in sorted) {
            val width = s.width
            val height = s.height
            if (width * height < MIN_PREVIEW_PIXELS) {
                continue
            }

            // Preview sizes are matched against the screen with width and height swapped
            val aspectRatio = height.toDouble() / width.toDouble()
            // Example: a 1920x1080 preview gives 0.5625 and passes on a 1080x1920 screen, while
            // 640x480 gives 0.75 and is skipped.
            if (Math.abs(aspectRatio - screenAspectRatio) > MAX_ASPECT_DISTORTION) {
                continue
            }

            if (height == screenWidth && width == screenHeight) {
                return s
            }

            val current = best
            if (current == null) {
                best = s
                continue
            }

            val currentScreenPixels = screenWidth * screenHeight
            val prevScreenPixels = Math.abs(currentScreenPixels - (current.width * current.height))
            val newScreenPixels = Math.abs(currentScreenPixels - (width * height))
            if (newScreenPixels < prevScreenPixels) {
                best = s
            }
        }

        // Falls back to the camera's current preview size when no supported size passes the
        // filters.
        return best ?: parameters.previewSize
    }

    fun getFramingRect(): Rect {

        val width = ScreenInfo.width
        val height = ScreenInfo.height

        val short = Math.min(width, height)
        var short1 = short * 5 / 8
        // Example: a 1080 short side gives 675 and is kept, 1440 gives 900 and is capped to 675,
        // and 320 gives 200 and is raised to 240.
        if (short1 in 0..MIN_FRAMING_PIXELS) {
            short1 = MIN_FRAMING_PIXELS
        } else if (short1 in 0..MAX_FRAMING_PIXELS) {
        } else {
            short1 = MAX_FRAMING_PIXELS
        }

        val cameraW: Int
        val cameraH: Int
        val cameraResolution = getBestPreviewSize()
        cameraH = cameraResolution.height
        cameraW = cameraResolution.width

        // x centres on the preview height and y on its width, the same swap used for matching.
        // Example: 1920x1080 with side 675 gives x 203 and y 623.
        val x = cameraH / 2 - short1 / 2
        val y = cameraW / 2 - short1 / 2
        val rect = Rect(x, y, x + short1, y + short1)
        return rect
    }
}
