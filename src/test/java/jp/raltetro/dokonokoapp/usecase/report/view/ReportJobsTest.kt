/*
 * Checks the Today tab and Home's history and news against the backend. The first test adds a
 * video post beside a photo post and opens Today, waiting for one of the knowledge texts the
 * backend holds. It follows a cover and the new-books shelf to the book screen. It then opens the
 * recommended videos, which must list the video post and not the photo post. The second test has
 * taro like hanako's post, checks that like in the history taro sees, and then checks hanako's
 * news after signing in again as her.
 */
package jp.raltetro.dokonokoapp.usecase.report.view

import android.support.v4.view.ViewPager
import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.HostRunner
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.usecase.bookcenter.view.BookCoversScrollView
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.model.ServerPosts
import jp.raltetro.dokonokoapp.root.model.TabId
import jp.raltetro.dokonokoapp.root.view.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Today's report, and Home's history and news, from the main screen's tabs. */
@RunWith(HostRunner::class)
class ReportJobsTest : BackendTest() {
    @Test
    fun todayShowsThePoemTheKnowledgeOfTheDayAndTheHotVideos() {
        newUser("hanako")
        val (book, _) = bookAndPost("spring walk")
        // This post carries bytes typed video/mp4 and the text running, so the videos list is
        // expected to show it as hanako running.
        ok<Post> { s, f ->
            ServerPosts().createPost(listOf(book.id), byteArrayOf(1), "image/jpeg", byteArrayOf(0, 0, 0, 24), "video/mp4", "running",
                null, null, null, null, null, s, f)
        }
        val main = launch(MainActivity::class.java)
        main.findViewById<ViewPager>(R.id.main_pager)!!.setCurrentItem(TabId.TODAY.ordinal, false)
        assertTrue(waitUntil { texts(main).any { it in backend.knowledge } })
        assertTrue(shows(main, "Pochi"))
        // a cover in the new books' row opens its book
        tap(views(main.window.decorView).filterIsInstance<BookCoversScrollView>().first(), "Pochi")
        assertTrue(follow(main) is BookActivity)
        // the row's header opens its bookshelf, where a row opens the book too
        tap(main, "New books")
        val shelf = follow(main)
        assertTrue(waitUntil { shows(shelf, "Pochi") })
        tap(shelf, "Pochi")
        assertTrue(follow(shelf) is BookActivity)

        tap(main, main.getString(R.string.report_recommended_movies))
        val videos = follow(main)
        assertTrue(waitUntil { shows(videos, "hanako running") })
        // The photo post, spring walk, must be absent from the videos list.
        assertFalse(shows(videos, "spring walk"))
    }

    @Test
    fun historyListsWhatTheUserDidAndNewsWhatOthersDid() {
        newUser("hanako")
        val (_, post) = bookAndPost("spring walk")
        newUser("taro")
        ok<Unit> { s, f -> ServerPosts().likePost(true, post.postId, { s(Unit) }, f) }
        val (main, home) = home()
        tap(home, "History")
        val history = follow(main)
        assertTrue(waitUntil { shows(history, "taro liked your post.") })

        // The history above was taro's, as he was the last user made; signing in as hanako
        // switches Home to her news.
        signUpOrIn(false, "hanako@example.jp", "secret1")
        val (hers, herHome) = home()
        tap(herHome, "News")
        val news = follow(hers)
        assertTrue(waitUntil { shows(news, "taro liked your post.") })
    }
}
