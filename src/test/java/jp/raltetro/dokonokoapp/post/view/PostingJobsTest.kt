/*
 * Checks posting from the camera button and from other apps' shares with pictures decoded and
 * cropped for real: gallery photo to crop to compose to server, a shared photo that first asks for
 * an account, and gallery or shared videos run through trim and cover frame. Activities that
 * Robolectric would only record as started are either followed or launched by hand from the
 * recorded intent, with their results passed back through receiveResult. Video tests replace
 * MediaMetadataRetriever with StillRetriever and feed tracks to Robolectric's media extractor and
 * player. Since no encoder exists, exportUpToTheEncoder stops at the export error and inspects the
 * files already written.
 */
package jp.raltetro.dokonokoapp.post.view

import org.robolectric.shadows.ShadowDialog
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.model.ServerPosts
import jp.raltetro.dokonokoapp.root.view.MainActivity
import jp.raltetro.dokonokoapp.account.view.AccountNavigationPopupActivity
import jp.raltetro.dokonokoapp.photo.view.PostPhotoCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import jp.raltetro.dokonokoapp.photo.view.VideoEditActivity
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Posting from the camera button; pictures are decoded and cropped for real. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostingJobsTest : BackendTest() {
    @Test
    fun aGalleryPhotoIsCroppedComposedAndPostedToABook() {
        newUser("hanako")
        val book = ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        // Storage permissions are granted up front, since the gallery and crop steps read and
        // write image files.
        shadowOf(RaltetroApp.context as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = launch(MainActivity::class.java)
        cameraSheet(main, R.string.camera_gallery)
        assertTrue(waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null })
        val gallery = requested(main) { it.action == Intent.ACTION_PICK }
        // The gallery's answer is the test picture as a file URI, handed back as if the pick had
        // succeeded.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture())))

        val crop = follow(main)
        tap(crop, crop.getString(R.string.next))
        val compose = follow(crop)
        assertTrue(waitUntil { shows(compose, "Pochi") })
        tap(compose, compose.getString(R.string.post))
        // Posting before any book is chosen must be refused with a toast.
        assertEquals(compose.getString(R.string.error_post_no_book), ShadowToast.getTextOfLatestToast())

        // Tapping the book's name selects it as the post's book.
        tap(compose, "Pochi")
        type(compose, "first walk #park")
        // a cancelled Facebook login asks for no audience; after a login the audience chosen goes with the post
        val dialogs = ShadowDialog.getShownDialogs().size
        tap(compose, compose.getString(R.string.facebook))
        facebookAnswers(compose, null)
        assertEquals(compose.getString(R.string.error_facebook_login), ShadowToast.getTextOfLatestToast())
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        tap(compose, compose.getString(R.string.facebook))
        facebookAnswers(compose, "fb-1", "publish_actions")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, compose.getString(R.string.share_facebook_option_friends))
        tap(compose, compose.getString(R.string.post))
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == compose.getString(R.string.success_post_create) })
        // The backend records each Facebook share as the audience and the text, so this shows the
        // friends audience went out with the caption.
        assertEquals(listOf("ALL_FRIENDS: first walk #park"), backend.facebookShares)
        // single() requires that exactly one post exists, the one just made.
        val newest = ok<List<Post>> { s, f -> ServerPosts().loadAllPosts(1, null, 24, s, f) }.single()
        assertEquals("first walk #park", newest.comment)
        assertTrue(newest.books!!.any { it.id == book.id })
    }

    @Test
    fun aPhotoSharedFromAnotherAppAsksForAnAccountThenIsPosted() {
        shadowOf(RaltetroApp.context as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val shared = Intent(Intent.ACTION_SEND, null, RaltetroApp.context, PostPhotoCropActivity::class.java)
            .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture()))
        val visitorsCrop = launch(PostPhotoCropActivity::class.java, shared)
        assertTrue(waitUntil { shadowOf(visitorsCrop).peekNextStartedActivityForResult() != null })
        // With no signed-in user the crop screen must ask for an account before anything else.
        requested(visitorsCrop) { it.component?.className == AccountNavigationPopupActivity::class.java.name }

        newUser("hanako")
        ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        // A new crop screen is launched for the same shared intent, now with a signed-in user who
        // owns a book.
        val crop = launch(PostPhotoCropActivity::class.java, shared)
        tap(crop, crop.getString(R.string.next))
        val request = requested(crop) { it.component?.className == PostComposeActivity::class.java.name }
        val compose = launch(PostComposeActivity::class.java, request.intent)
        assertTrue(waitUntil { shows(compose, "Pochi") })
        tap(compose, "Pochi")
        type(compose, "from the gallery app")
        tap(compose, compose.getString(R.string.post))
        assertTrue(waitUntil { compose.isFinishing })
        // The compose screen's result is fed back to the crop screen, which must then finish too.
        shadowOf(crop).receiveResult(request.intent, shadowOf(compose).resultCode, shadowOf(compose).resultIntent)
        assertTrue(crop.isFinishing)
        assertEquals("from the gallery app", ok<List<Post>> { s, f -> ServerPosts().loadAllPosts(1, null, 24, s, f) }.single().comment)
    }

    /** Robolectric's retriever has no frames of a movie: this one gives a still of a dog at every time, as a decoder would. */
    @Implements(MediaMetadataRetriever::class)
    class StillRetriever {
        @Implementation
        fun setDataSource(path: String) { source = path }

        @Implementation
        fun getFrameAtTime(timeUs: Long, option: Int): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)

        @Implementation
        fun release() {}

        companion object {
            /** The movie the cover frame was taken from last. */
            var source: String? = null
        }
    }

    /** A signed-in user with a book, and a movie whose one video track the extractor reads as three frames, 16 bytes each. */
    private fun movie(): File {
        newUser("hanako")
        ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        // The file on disk is 64 bytes long, which differs from the 48 bytes of the track, so a
        // copy can be told apart from the original by size.
        val movie = File(RaltetroApp.context.cacheDir, "walk.mp4").apply { writeBytes(ByteArray(64)) }
        // The track's sample data is 48 bytes with the values 0 to 47, declared as a 64 by 48 AVC
        // video.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(movie.path), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48), ByteArray(48) { it.toByte() })
        // The media player is told the movie lasts 3000 ms, so the editor has a duration to trim.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RaltetroApp.context, Uri.fromFile(movie)), ShadowMediaPlayer.MediaInfo(3000, 0))
        shadowOf(RaltetroApp.context as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return movie
    }

    /** The editor's "next" runs up to the encoder, which Robolectric lacks; the movies it made, by file extension. */
    private fun exportUpToTheEncoder(edit: android.app.Activity): Map<String, List<File>> {
        tap(edit, edit.getString(R.string.next))
        // The export error toast marks where the missing encoder stops the export; every file
        // written before it stays in the cache.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == edit.getString(R.string.error_export_video) })
        // The cache folder must exist here; listFiles() returns null otherwise and the assertion
        // fails.
        return File(RaltetroApp.context.filesDir, "photoCache").listFiles()!!.groupBy { it.extension }
    }

    /** Robolectric has no video codec, so this runs the gallery video through the trim and the cover frame, up to the encoder. */
    @Test
    @Config(shadows = [StillRetriever::class])
    fun aGalleryVideoIsTrimmedAndCoverFramedUpToTheEncoderThatRobolectricLacks() {
        val movie = movie()
        val main = launch(MainActivity::class.java)
        cameraSheet(main, R.string.camera_video_gallery)
        assertTrue(waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null })
        val gallery = requested(main) { it.action == Intent.ACTION_PICK }
        // The camera sheet's video choice asks the gallery for mp4 movies only.
        assertEquals("video/mp4", gallery.intent.type)
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(movie)))

        val edit = follow(main)
        assertTrue(edit is VideoEditActivity)
        val made = exportUpToTheEncoder(edit)
        // the trimmed movie holds the three frames; the cover is the frame cropped to a square
        assertTrue(made.getValue("mp4").any { it.length() == 48L })
        val cover = BitmapFactory.decodeFile(made.getValue("jpg").single().path)
        // The 64 by 48 frame cropped to a square keeps its shorter side, giving 48 by 48.
        assertEquals(48 to 48, cover.width to cover.height)
    }

    @Test
    @Config(shadows = [StillRetriever::class])
    fun aVideoSharedFromAnotherAppIsTrimmedBeforeItsCoverFrame() {
        val shared = Intent(Intent.ACTION_SEND, null, RaltetroApp.context, VideoEditActivity::class.java)
            .setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(movie()))
        // The shared movie goes straight to the video editor, without the main screen.
        exportUpToTheEncoder(launch(VideoEditActivity::class.java, shared))
        // the cover frame comes from the trimmed movie of three frames, not from the 64-byte original
        assertEquals(48L, File(StillRetriever.source!!).length())
    }
}
