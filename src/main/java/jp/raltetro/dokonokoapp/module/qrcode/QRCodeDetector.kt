/*
 * Decodes a QR code from a cropped region of a YUV camera frame with ZXing and vibrates through
 * Feedback when a code is found. detectCode builds a luminance source over the framing rectangle,
 * binarizes it and runs one shared QRCodeReader. The reader's QR-only and UTF-8 hints are set once
 * in init. The reader is reset after every attempt so the same instance can be reused across
 * frames.
 */
package jp.raltetro.dokonokoapp.module.qrcode

import android.graphics.Rect

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import java.util.EnumMap

import jp.raltetro.dokonokoapp.module.out.Feedback

class QRCodeDetector {
    private val reader: QRCodeReader = QRCodeReader()
    private val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)

    init {
        hints[DecodeHintType.POSSIBLE_FORMATS] = setOf(BarcodeFormat.QR_CODE)
        hints[DecodeHintType.CHARACTER_SET] = Charsets.UTF_8.name()
    }

    fun detectCode(bytes: ByteArray, dataWidth: Int, dataHeight: Int, framingRect: Rect): String?
    {
        // Only the right and bottom edges are checked against the frame, so a 640x480 frame with a
        // rect whose right edge is 700 returns null.
        if (dataWidth >= framingRect.right && dataHeight >= framingRect.bottom) {
            val source = PlanarYUVLuminanceSource(
                    bytes,
                    dataWidth,
                    dataHeight,
                    framingRect.left,
                    framingRect.top,
                    framingRect.width(),
                    framingRect.height(),
                    false)
            val bitmap: BinaryBitmap = BinaryBitmap(HybridBinarizer(source))

            var rawResult: Result? = null
            // A ReaderException means no code was found in this frame, so rawResult stays null and
            // the method returns null.
            try {
                rawResult = reader.decode(bitmap, hints)
            } catch(re: ReaderException) {
                // nop;
            } finally {
                reader.reset()
            }

            if (rawResult != null) { // If Detected
                notifyDetecting()
            }

            return rawResult?.text
        } else {
            println("QRCodeDetector: invalid rect")
            return null
        }
    }

    fun notifyDetecting() {
        Feedback.vibrate()
    }
}
