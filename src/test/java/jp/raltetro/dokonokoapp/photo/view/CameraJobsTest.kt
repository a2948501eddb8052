package jp.raltetro.dokonokoapp.photo.view

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.hardware.Camera
import android.media.CamcorderProfile
import org.robolectric.shadows.ShadowCamcorderProfile
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.os.Vibrator
import android.view.SurfaceView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.domain.BookInteractor
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.model.ServerPosts
import jp.raltetro.dokonokoapp.photo.model.QRCameraConfiguration
import jp.raltetro.dokonokoapp.photo.model.RaltetroCamera
import jp.raltetro.dokonokoapp.root.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowSurfaceView

/** The camera from the main screen's camera button: shooting a photo to post, and reading a QR code from frames the run supplies. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraJobsTest.PictureCamera::class])
class CameraJobsTest : BackendTest() {
    /**
     * Robolectric's camera takes empty pictures and keeps a one-shot preview callback for every frame; this one takes a
     * picture of a dog, as a camera gives it (JPEG), and gives a one-shot callback one frame, as a camera does.
     */
    @Implements(Camera::class)
    class PictureCamera : ShadowCamera() {
        @Volatile private var oneShot: Camera.PreviewCallback? = null

        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            val picture = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shutter?.onShutter()
            jpeg?.onPictureTaken(picture.toByteArray(), null)
        }

        @Implementation
        override fun setOneShotPreviewCallback(callback: Camera.PreviewCallback?) {
            oneShot = callback
        }

        /** The preview shows a frame: the app's one-shot callback, if it asked for one, gets it. */
        fun show(frame: () -> ByteArray) = oneShot?.also { oneShot = null }?.onPreviewFrame(frame(), null)
    }

    /** A main screen on a device with a rear camera, the app allowed to use it and the storage. */
    private fun mainWithCamera(): MainActivity {
        rearCamera()
        shadowOf(RaltetroApp.context as Application).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return launch(MainActivity::class.java)
    }

    @Test
    fun aPhotoShotWithTheCameraIsComposedAndPosted() {
        newUser("hanako")
        val book = ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        val main = mainWithCamera()
        cameraSheet(main, R.string.camera_shoot)
        val camera = launch(CameraActivity::class.java, requested(main) { it.component?.className == CameraActivity::class.java.name }.intent)
        touch(camera.findViewById(R.id.camera_shoot_image_button)!!)
        assertTrue(waitUntil { shadowOf(camera).peekNextStartedActivity() != null })
        val compose = follow(camera)
        assertTrue(waitUntil { shows(compose, "Pochi") })
        tap(compose, "Pochi")
        type(compose, "from the camera")
        tap(compose, compose.getString(R.string.post))
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == compose.getString(R.string.success_post_create) })
        val post = ok<List<Post>> { s, f -> ServerPosts().loadAllPosts(1, null, 24, s, f) }.single()
        assertEquals("from the camera", post.comment)
        assertEquals(listOf(book.id), post.books!!.map { it.id })
    }

    @Test
    fun aVideoRecordedInVideoModeGoesToTheVideoEditor() {
        newUser("hanako")
        ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        shadowOf(RaltetroApp.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // the camera's 720p video profile: 15 s, MPEG-4 file, H.264 at 30 fps, AAC mono
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
            ShadowCamcorderProfile.createProfile(15, CamcorderProfile.QUALITY_720P, 2, 2, 4_000_000, 30, 1280, 720, 3, 96_000, 44_100, 1))
        val main = mainWithCamera()
        cameraSheet(main, R.string.camera_shoot)
        val camera = launch(CameraActivity::class.java, requested(main) { it.component?.className == CameraActivity::class.java.name }.intent)
        touch(camera.findViewById(R.id.camera_mode_image_button)!!)
        repeat(2) { touch(camera.findViewById(R.id.camera_shoot_image_button)!!) }
        val editor = shadowOf(camera).nextStartedActivity
        assertEquals(VideoEditActivity::class.java.name, editor.component?.className)
        assertTrue(File(editor.getStringExtra(VideoEditActivity.EXTRA_SRC_FILE)!!).exists())
        assertEquals(false, editor.getBooleanExtra(VideoEditActivity.EXTRA_TRIMMING, true))
    }

    /**
     * A camera preview frame (NV21, white) with the QR code of the text drawn where the reader looks, held at the
     * first distance (a smaller code) at which ZXing reads it: a perfectly sharp code at some sizes is not found.
     */
    private fun frame(reader: Activity, text: String): ByteArray {
        val configuration = QRCameraActivity::class.java.getDeclaredField("cameraConfig").apply { isAccessible = true }.get(reader) as QRCameraConfiguration
        val size = configuration.getBestPreviewSize()
        val framing = configuration.getFramingRect()
        // the frame is the camera's landscape picture, so the reader's rect has x and y swapped there
        val area = Rect(framing.top, framing.left, framing.bottom, framing.right)
        return generateSequence(area.width() * 5 / 8) { it - 10 }.take(8).map { side ->
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
            val left = area.centerX() - side / 2
            val top = area.centerY() - side / 2
            ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }.also { bytes ->
                for (y in 0 until side) for (x in 0 until side) if (code[x, y]) bytes[(top + y) * size.width + left + x] = 0
            }
        }.first { bytes ->
            val seen = PlanarYUVLuminanceSource(bytes, size.width, size.height, area.left, area.top, area.width(), area.height(), false)
            runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(seen))) }.isSuccess
        }
    }

    /** Opens the reader from the camera button, shows it the code, and hands its answer back to the main screen. */
    private fun read(main: MainActivity, text: String) {
        cameraSheet(main, R.string.camera_qrcode)
        val request = requested(main) { it.component?.className == QRCameraActivity::class.java.name }
        val reader = launch(QRCameraActivity::class.java, request.intent)
        val surface = views(reader.window.decorView).filterIsInstance<SurfaceView>().single()
        val holder = (shadowOf(surface) as ShadowSurfaceView).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        assertTrue(waitUntil {
            // drawn when shown, for the reader's framing at that moment
            Shadow.extract<PictureCamera>(RaltetroCamera.device!!).show { frame(reader, text) }
            reader.isFinishing
        })
        shadowOf(main).receiveResult(request.intent, shadowOf(reader).resultCode, shadowOf(reader).resultIntent)
        settle()
    }

    @Test
    fun aCodeOfABookOpensItAndACodeOfAnotherSiteAsksFirst() {
        newUser("hanako")
        val (book, _) = bookAndPost("first walk")
        val main = mainWithCamera()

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
