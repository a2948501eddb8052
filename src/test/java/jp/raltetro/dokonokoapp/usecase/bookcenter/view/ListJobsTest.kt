/*
 * Checks three lists against the backend. Hanako makes a book and a post, then taro, created last,
 * follows the book directly through ServerBook. The book's followers list must show taro, and
 * Home's following count must open a list that holds the book named Pochi. Hanako's profile,
 * opened by her id, must show her name and that book.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.view

import android.content.Intent
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.user.view.UserActivity
import jp.raltetro.dokonokoapp.user.view.UsersListActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Lists reached from a book's followers and a user's profile. */
@RunWith(HostRunner::class)
class ListJobsTest : BackendTest() {
    @Test
    fun theFollowersTheFollowedBooksAndTheProfileShowWhatTheServerHolds() {
        val ownerId = newUser("hanako")
        val (book, _) = bookAndPost("first walk")
        newUser("taro")
        // The follow is made after taro is created, so taro is the follower the list is expected
        // to show.
        ok<Unit> { s, f -> ServerBook().followBook(arrayOf(book.id), { s(Unit) }, f) }

        val followers = launch(UsersListActivity::class.java, Intent(RaltetroApp.context, UsersListActivity::class.java)
            .putExtra(UsersListActivity.EXTRA_BOOK_ID, book.id))
        assertTrue(waitUntil { shows(followers, "taro") })

        val (main, home) = home()
        assertTrue(shows(main, "Following book"))
        touch(home.findViewById(R.id.home_user_following_count_text_view)!!)
        val following = follow(main)
        assertTrue(waitUntil { shows(following, "Pochi") && shows(following, "Book following list title") })

        val profile = launch(UserActivity::class.java, Intent(RaltetroApp.context, UserActivity::class.java).putExtra(UserActivity.EXTRA_USER_ID, ownerId))
        assertTrue(waitUntil { shows(profile, "hanako") && shows(profile, "Pochi") })
    }
}
