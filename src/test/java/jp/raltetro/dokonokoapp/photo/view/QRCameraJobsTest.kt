package jp.raltetro.dokonokoapp.photo.view

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.hardware.Camera
import android.os.Vibrator
import android.view.SurfaceView
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.domain.BookInteractor
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.photo.model.QRCameraConfiguration
import jp.raltetro.dokonokoapp.photo.model.RaltetroCamera
import jp.raltetro.dokonokoapp.root.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSurfaceView

/** Reading a QR code with the camera from the main screen's camera button; the run supplies the camera's frames. */
@RunWith(HostRunner::class)
class QRCameraJobsTest : BackendTest() {
    /** A camera preview frame (NV21, white) with the QR code of the text drawn where the reader looks. */
    private fun frame(reader: Activity, text: String): ByteArray {
        val configuration = QRCameraActivity::class.java.getDeclaredField("cameraConfig").apply { isAccessible = true }.get(reader) as QRCameraConfiguration
        val size = configuration.getBestPreviewSize()
        val framing = configuration.getFramingRect()
        // the frame is the camera's landscape picture, so the reader's rect has x and y swapped there
        val area = Rect(framing.top, framing.left, framing.bottom, framing.right)
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, area.width(), area.height())
        val bytes = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        for (y in 0 until area.height()) for (x in 0 until area.width()) {
            if (code[x, y]) bytes[(area.top + y) * size.width + area.left + x] = 0
        }
        return bytes
    }

    /** Opens the reader from the camera button, shows it the code, and hands its answer back to the main screen. */
    private fun read(main: MainActivity, text: String) {
        main.findViewById<View>(R.id.camera_fab)!!.performClick()
        settle()
        tap(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.camera_qrcode))
        val request = requested(main) { it.component?.className == QRCameraActivity::class.java.name }
        val reader = launch(QRCameraActivity::class.java, request.intent)
        val surface = views(reader.window.decorView).filterIsInstance<SurfaceView>().single()
        val holder = (shadowOf(surface) as ShadowSurfaceView).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val frame = frame(reader, text)
        assertTrue(waitUntil {
            shadowOf(RaltetroCamera.device!!).invokePreviewCallback(frame)
            reader.isFinishing
        })
        shadowOf(main).receiveResult(request.intent, shadowOf(reader).resultCode, shadowOf(reader).resultIntent)
        settle()
    }

    @Test
    fun aCodeOfABookOpensItAndACodeOfAnotherSiteAsksFirst() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        plant(RaltetroCamera, "_cameraDevices", null)
        shadowOf(RaltetroApp.context as Application).grantPermissions(Manifest.permission.CAMERA)
        newUser("hanako")
        val (book, _) = bookAndPost("first walk")
        val main = launch(MainActivity::class.java)

        read(main, BookInteractor.getShareURL(book)!!)
        assertEquals(100L, shadowOf(RaltetroApp.context.getSystemService(Vibrator::class.java)).milliseconds)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(BookActivity::class.java.name, opened.component?.className)
        assertEquals(book.identifier, opened.getStringExtra(BookActivity.EXTRA_BOOK_IDENTIFIER))

        read(main, "https://example.com/dogs")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/dogs", browser.dataString)
    }
}
