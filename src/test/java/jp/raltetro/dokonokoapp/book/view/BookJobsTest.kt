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
import org.junit.Test
import org.junit.runner.RunWith

/** Book jobs: view and follow a book, and find it by search. */
@RunWith(HostRunner::class)
class BookJobsTest : BackendTest() {
    @Test
    fun aBookShowsItsPostsAndIsFollowedFromItsHeader() {
        newUser("hanako")
        val (book, _) = bookAndPost("first walk")
        newUser("taro")
        val screen = launch(BookActivity::class.java, Intent(RaltetroApp.context, BookActivity::class.java)
            .putExtra(BookActivity.EXTRA_BOOK_ID, book.id).putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.PET))
        assertTrue(waitUntil { shows(screen, "Pochi") })
        screen.findViewById<View>(R.id.book_header_follow_button)!!.performClick()
        assertTrue(waitUntil { ok<Book> { s, f -> ServerBook().loadBook(book.id, BookType.PET, s, f) }.followersCount == 1L })
    }

    @Test
    fun searchFindsAPetBookByName() {
        newUser("hanako")
        bookAndPost("first walk", "Pochi")
        val search = launch(SearchActivity::class.java)
        fun views(view: View): List<View> = listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val field = views(search.window.decorView).filterIsInstance<SearchView>().first()
        // the query the user types and sends from the keyboard
        field.setQuery("poch", true)
        assertTrue(waitUntil { shows(search, "Pochi") })
    }
}
