package jp.raltetro.dokonokoapp.module.out

import android.content.Context
import android.os.Vibrator
import jp.raltetro.dokonokoapp.RaltetroApp

/**
 * Feedback to the user through the device, e.g. a short vibration when a QR code is read.
 */
object Feedback {
    private const val VIBRATION_MILLISECONDS = 100L

    fun vibrate() {
        val vibrator = RaltetroApp.context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATION_MILLISECONDS)
        }
    }
}
