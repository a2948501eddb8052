/*
 * Checks that a pinch on a post's picture opens it full screen and that taps on a video post start
 * and pause playback, with pictures decoded for real by Robolectric's native graphics mode. postOf
 * signs up a user, makes a book and creates a post with the test picture and an optional video
 * body; postScreen opens that post and waits for its image view. pinch builds a two-finger gesture
 * from raw MotionEvents and sends it to the window's root view.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.model.ServerPosts
import jp.raltetro.dokonokoapp.view.util.StreamingVideoView
import jp.raltetro.dokonokoapp.api.model.ScaleClass
import jp.raltetro.dokonokoapp.api.util.scaleUrlBy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A post's picture opens full screen on a pinch and its video plays on a tap; pictures are decoded for real. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostMediaJobsTest : BackendTest() {
    private fun postOf(video: ByteArray?): Post {
        newUser("hanako")
        val book = ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        return ok { s, f ->
            ServerPosts().createPost(listOf(book.id), picture().readBytes(), "image/png", video, video?.let { "video/mp4" }, "walk", null, null, null, null, null, s, f)
        }
    }

    private fun postScreen(post: Post) = launch(PostActivity::class.java, Intent(RaltetroApp.context, PostActivity::class.java).putExtra(PostActivity.EXTRA_POST_ID, post.postId))
        .also { screen -> assertTrue(waitUntil { views(screen.window.decorView).filterIsInstance<PostImageView>().isNotEmpty() }) }

    private fun image(screen: android.app.Activity) = views(screen.window.decorView).filterIsInstance<PostImageView>().single()

    /** Two fingers down on the view that move apart, as a pinch to zoom. */
    private fun pinch(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        // All events share one timestamp; pointer 0 sits left and pointer 1 right of the centre by
        // the given spread.
        fun event(action: Int, count: Int, spread: Float) = MotionEvent.obtain(time, time, action, count,
            Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(count) { i -> MotionEvent.PointerCoords().apply { this.x = x + (if (i == 0) -spread else spread); this.y = y } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        // The gap between the fingers grows from 40 to 120 and then to 240 pixels; the
        // pointer-down and pointer-up actions carry index 1 shifted into place, so they name the
        // second finger.
        listOf(event(MotionEvent.ACTION_DOWN, 1, 20f), event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 20f),
            event(MotionEvent.ACTION_MOVE, 2, 60f), event(MotionEvent.ACTION_MOVE, 2, 120f), event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 120f),
            event(MotionEvent.ACTION_UP, 1, 120f)).forEach { view.rootView.dispatchTouchEvent(it); it.recycle() }
        settle()
    }

    @Test
    fun aPinchOnThePictureOpensItFullScreen() {
        val post = postOf(null)
        val screen = postScreen(post)
        // The pinch is only sent once the bitmap has loaded.
        assertTrue(waitUntil { image(screen).bitmap != null })
        pinch(image(screen))
        val viewer = follow(screen)
        assertTrue(viewer is PostImageViewerActivity)
        // The viewer is handed the picture's URL scaled to ORIGINAL, not the size the post screen
        // shows.
        assertEquals(post.imageUrl!!.scaleUrlBy(ScaleClass.ORIGINAL), viewer.intent.getStringExtra(PostImageViewerActivity.EXTRA_DEFAULT_URL))
        assertTrue(waitUntil { views(viewer.window.decorView).filterIsInstance<ImageView>().any { it.drawable != null } })
    }

    @Test
    fun aTapOnAVideoPlaysItAndASecondTapPausesIt() {
        val screen = postScreen(postOf(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)))
        val video = views(screen.window.decorView).filterIsInstance<StreamingVideoView>().single()
        touch(image(screen))
        assertTrue(waitUntil { video.isPlaying })
        touch(image(screen))
        assertTrue(waitUntil { !video.isPlaying })
        // The taps must only toggle playback and start no other screen.
        assertTrue(shadowOf(screen).nextStartedActivity == null)
    }
}
