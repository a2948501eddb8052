/*
 * Runs whole user tasks on the book and search screens against a running backend and checks the
 * outcome on the server or on screen. Each test registers users, creates a book with a post, and
 * opens the screen through the same intent extras the app uses. Steps that wait on the network are
 * polled with waitUntil rather than assumed done. The owner's menu test moves through share, QR
 * code and delete in order, because deleting is refused until the book's only post is removed.
 */
package jp.raltetro.dokonokoapp.book.view

import android.content.Intent
import android.widget.SearchView
import android.view.View
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.search.view.SearchActivity
import org.junit.Assert.assertTrue
import android.widget.ImageView
import android.graphics.drawable.BitmapDrawable
import jp.raltetro.dokonokoapp.post.model.ServerPosts
import jp.raltetro.dokonokoapp.model.RaltetroError
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.support.v4.view.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Book jobs: view and follow a book, and find it by search. */
@RunWith(HostRunner::class)
class BookJobsTest : BackendTest() {
    @Test
    fun aBookShowsItsPostsAndIsFollowedFromItsHeader() {
        // The book and post belong to hanako; taro is registered after, so the follow below is
        // made by a user other than the owner.
        newUser("hanako")
        val (book, _) = bookAndPost("first walk")
        newUser("taro")
        val screen = launch(BookActivity::class.java, Intent(RaltetroApp.context, BookActivity::class.java)
            .putExtra(BookActivity.EXTRA_BOOK_ID, book.id).putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.PET))
        assertTrue(waitUntil { shows(screen, "Pochi") })
        screen.findViewById<View>(R.id.book_header_follow_button)!!.performClick()
        // Polls the server's follower count, which becomes 1 once the follow request from the
        // header button has gone through.
        assertTrue(waitUntil { ok<Book> { s, f -> ServerBook().loadBook(book.id, BookType.PET, s, f) }.followersCount == 1L })
    }

    @Test
    fun searchFindsAPetBookAndAUserByName() {
        newUser("taro")
        newUser("hanako")
        // Both users exist before the search, so the user search has a name to find.
        bookAndPost("first walk", "Pochi")
        val search = launch(SearchActivity::class.java)
        val field = views(search.window.decorView).filterIsInstance<SearchView>().first()
        // the query the user types and sends from the keyboard
        field.setQuery("poch", true)
        assertTrue(waitUntil { shows(search, "Pochi") })
        // the users' page finds a user by name
        views(search.window.decorView).filterIsInstance<ViewPager>().first().currentItem = 3
        field.setQuery("tar", true)
        // The same field is reused on the new page, so the second query runs against users.
        assertTrue(waitUntil { shows(search, "taro") })
    }

    @Test
    fun theOwnersMenuSharesTheLinkShowsItsQrCodeAndDeletesTheBookOnlyWithoutPosts() {
        newUser("hanako")
        val (book, post) = bookAndPost("first walk")
        val screen = launch(BookActivity::class.java, Intent(RaltetroApp.context, BookActivity::class.java)
            .putExtra(BookActivity.EXTRA_BOOK_ID, book.id).putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.PET))
        assertTrue(waitUntil { shows(screen, "Pochi") })

        shadowOf(screen).clickMenuItem(R.id.book_action_share)
        // The share item starts a chooser; the real send intent is inside its EXTRA_INTENT, and
        // its text carries the book's identifier.
        val link = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(link.contains(book.identifier!!))
        shadowOf(screen).clickMenuItem(R.id.book_action_qr_code)
        // The QR item starts a screen that draws the code; the wait passes once one of its
        // ImageViews holds a bitmap.
        val qr = follow(screen)
        assertTrue(waitUntil { views(qr.window.decorView).filterIsInstance<ImageView>().any { (it.drawable as? BitmapDrawable)?.bitmap != null } })

        shadowOf(screen).clickMenuItem(R.id.book_action_delete)
        // Deleting while the book still has a post is refused with this toast and the screen
        // stays.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.error_delete_book_condition) })
        // Removes the only post through the server directly, so the second delete meets the
        // condition.
        ok<Unit> { s, f -> ServerPosts().deletePost(post.postId, { s(Unit) }, f) }
        shadowOf(screen).clickMenuItem(R.id.book_action_delete)
        assertTrue(waitUntil { screen.isFinishing })
        // The same callback receives success and failure, so the result is either a book or an
        // error; a 404 RaltetroError shows the book is gone.
        assertEquals(404, await<Any> { done -> ServerBook().loadBook(book.id, BookType.PET, done, done) }.let { (it as RaltetroError).code })
    }
}
