/*
 * Calls ServerBook directly, outside any screen, to check two server answers as the app's
 * repositories see them. A follow past the backend's follows limit must keep HTTP 422 and the
 * follows-limit error code. A visitor token the backend no longer accepts must be replaced, and
 * the search retried, without creating a user account.
 */
package jp.raltetro.dokonokoapp.book.model

import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.RaltetroError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner
import stubs.backend.Backend

/** The server's follow-limit code and a refused visitor token, through the app's repositories. */
@RunWith(HostRunner::class)
class ServerBookTest : BackendTest() {
    private val books = ServerBook()
    private val icon = byteArrayOf(1, 2, 3)

    private fun createPet(name: String): Book =
        ok { s, f -> books.createBook(name, BookType.PET, 1, null, icon, onSuccess = s, onFailure = f) }

    @Test
    fun followingPastTheLimitKeepsTheServersErrorCode() {
        newUser("hanako")
        val first = createPet("Pochi")
        val second = createPet("Tama")
        // The limit is set after both books exist. With a limit of 1, the first follow fits and
        // the second goes over.
        backend.followsLimit = 1
        ok<Unit> { s, f -> books.followBook(arrayOf(first.id), { s(Unit) }, f) }
        // Success calls done(null), so !! fails the test if the second follow is let through.
        val error = await<RaltetroError?> { done -> books.followBook(arrayOf(second.id), { done(null) }, { done(it) }) }!!
        assertEquals(422, error.code)
        assertEquals(RaltetroError.ERROR_CODE_FOLLOWS_LIMIT, error.errorCode)
    }

    @Test
    fun aVisitorWhoseTokenIsRefusedGetsANewOneAndTheCallIsRetried() {
        val stale = await<String> { done -> PublicTokenLoader.loadToken { done(it.token) } }
        backend.stop()
        // The test restarts the backend on the same port and stores the new instance in the field,
        // so later code talks to the running one. The token loaded before the restart is the one
        // expected to be refused.
        backend = Backend(System.getProperty("raltetro.const.0")).start(18765)
        assertTrue(ok<List<Book>> { s, f -> books.searchBook(BookType.PET, "x", 1, 20, s, f) }.isEmpty())
        assertNotEquals(stale, repository.publicToken)
        assertNull(repository.userAccount)
    }
}
