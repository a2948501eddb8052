package jp.raltetro.dokonokoapp.post.view

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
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
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Posting from the camera button; pictures are decoded and cropped for real. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostingJobsTest : BackendTest() {
    @Test
    fun aGalleryPhotoIsCroppedComposedAndPostedToABook() {
        newUser("hanako")
        val book = ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        shadowOf(RaltetroApp.context as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.camera_fab)!!.performClick()
        settle()
        tap(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.camera_gallery))
        assertTrue(waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null })
        val gallery = requested(main) { it.action == Intent.ACTION_PICK }
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture())))

        val crop = follow(main)
        tap(crop, crop.getString(R.string.next))
        val compose = follow(crop)
        assertTrue(waitUntil { shows(compose, "Pochi") })
        tap(compose, compose.getString(R.string.post))
        assertEquals(compose.getString(R.string.error_post_no_book), ShadowToast.getTextOfLatestToast())

        tap(compose, "Pochi")
        type(compose, "first walk #park")
        tap(compose, compose.getString(R.string.post))
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == compose.getString(R.string.success_post_create) })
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
        requested(visitorsCrop) { it.component?.className == AccountNavigationPopupActivity::class.java.name }

        newUser("hanako")
        ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        val crop = launch(PostPhotoCropActivity::class.java, shared)
        tap(crop, crop.getString(R.string.next))
        val request = requested(crop) { it.component?.className == PostComposeActivity::class.java.name }
        val compose = launch(PostComposeActivity::class.java, request.intent)
        assertTrue(waitUntil { shows(compose, "Pochi") })
        tap(compose, "Pochi")
        type(compose, "from the gallery app")
        tap(compose, compose.getString(R.string.post))
        assertTrue(waitUntil { compose.isFinishing })
        shadowOf(crop).receiveResult(request.intent, shadowOf(compose).resultCode, shadowOf(compose).resultIntent)
        assertTrue(crop.isFinishing)
        assertEquals("from the gallery app", ok<List<Post>> { s, f -> ServerPosts().loadAllPosts(1, null, 24, s, f) }.single().comment)
    }
}
