/*
 * Renders a string as a black-and-white QR code bitmap using ZXing. The size defaults to seven
 * eighths of the screen width, capped at 1080 pixels. The bitmap is built lazily on the first read
 * of output and then reused, and an encoding failure yields null.
 */
package jp.raltetro.dokonokoapp.module.qrcode

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

import java.util.EnumMap

import jp.raltetro.dokonokoapp.view.util.ScreenInfo

class QRCodeGenerator(
    val content: String,
    val size: Int = calcAppropreateSize()) {
    companion object {
        private var MAX_SIZE = 1080
        fun calcAppropreateSize(): Int {
            val width = ScreenInfo.width
            // For example, a width of 1440 is capped to 1080, giving 945, and a width of 720 gives
            // 630.
            return (if (width >= MAX_SIZE) MAX_SIZE else width) * 7 / 8
        }
    }

    val output: Bitmap? by lazy { encode() }

    private fun encode(): Bitmap? {
        try {
            val writer = QRCodeWriter()
            val format = BarcodeFormat.QR_CODE
            val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            hints[EncodeHintType.CHARACTER_SET] = Charsets.UTF_8.name()

            // Width and height are then taken from the matrix rather than from size, since the
            // writer decides the final dimensions.
            val matrix = writer.encode(content, format, this.size, this.size, hints)
            val (width, height) = Pair(matrix.width, matrix.height)

            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Pixels are stored row by row, so the index is y * width + x, and set modules
                    // become black.
                    pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        } catch (e: WriterException) {
            return null
        }
    }
}
