package jp.raltetro.dokonokoapp.book.model

import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.model.Block
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.usecase.home.model.BlockListRepository
import jp.raltetro.dokonokoapp.user.model.ServerUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner
import stubs.backend.Backend

/** Books, follows, users and blocks through the app's repositories against the stand-in backend. */
@RunWith(HostRunner::class)
class ServerBookTest : BackendTest() {
    private val books = ServerBook()
    private val icon = byteArrayOf(1, 2, 3)

    private fun createPet(name: String): Book =
        ok { s, f -> books.createBook(name, BookType.PET, 1, null, icon, onSuccess = s, onFailure = f) }

    @Test
    fun aPetBookIsCreatedEditedFoundFollowedAndDeleted() {
        val ownerId = newUser("hanako")
        val pet = createPet("Pochi")
        assertEquals(ownerId, pet.userId)
        assertEquals("dog", pet.classification!!.kind)
        ok<Unit> { s, f -> books.editBook(pet.id, BookType.PET, mapOf("weight" to "4.5", "feature" to null), { s(Unit) }, f) }
        assertEquals(4.5, ok<Book> { s, f -> books.loadBook(pet.id, BookType.PET, s, f) }.weight!!, 0.0)
        assertEquals(pet.id, ok<Book> { s, f -> books.loadBook(pet.identifier!!, BookType.PET, s, f) }.id)
        assertEquals(listOf(pet.id), ok<List<Book>> { s, f -> books.searchBook(BookType.PET, "poch", 1, 20, s, f) }.map { it.id })

        val followerId = newUser("taro")
        ok<Unit> { s, f -> books.followBook(arrayOf(pet.id), { s(Unit) }, f) }
        assertEquals(listOf(followerId), ok<List<User>> { s, f -> ServerUser().loadFollowersOfBook(pet.id, 1, 20, s, f) }.map { it.id })
        assertEquals(listOf(pet.id), ok<List<Book>> { s, f -> books.loadUserFollowingBooks(followerId, 1, 20, s, f) }.map { it.id })
        ok<Unit> { s, f -> books.unfollowBook(pet.id, { s(Unit) }, f) }
        assertEquals(0L, ok<Book> { s, f -> books.loadBook(pet.id, BookType.PET, s, f) }.followersCount)

        assertEquals(403, await<RaltetroError?> { done -> books.deleteBook(pet.id, { done(null) }, { done(it) }) }!!.code)
        signUpOrIn(false, "hanako@example.jp", "secret1")
        ok<Unit> { s, f -> books.deleteBook(pet.id, { s(Unit) }, f) }
        assertEquals(404, await<RaltetroError?> { done -> books.loadBook(pet.id, BookType.PET, { done(null) }, { done(it) }) }!!.code)
    }

    @Test
    fun followingPastTheLimitKeepsTheServersErrorCode() {
        newUser("hanako")
        val first = createPet("Pochi")
        val second = createPet("Tama")
        backend.followsLimit = 1
        ok<Unit> { s, f -> books.followBook(arrayOf(first.id), { s(Unit) }, f) }
        val error = await<RaltetroError?> { done -> books.followBook(arrayOf(second.id), { done(null) }, { done(it) }) }!!
        assertEquals(422, error.code)
        assertEquals(RaltetroError.ERROR_CODE_FOLLOWS_LIMIT, error.errorCode)
    }

    @Test
    fun aBlockedUserIsListedUntilUnblocked() {
        val blockedId = newUser("taro")
        newUser("hanako")
        val blocks = BlockListRepository()
        ok<Unit> { s, f -> blocks.blockUser(blockedId, { s(Unit) }, f) }
        val listed = ok<List<Block>> { s, f -> blocks.getBlockingUserList(1, 20, s, f) }
        assertEquals(listOf(blockedId), listed.map { it.user.id })
        assertEquals(listOf("taro"), ok<List<User>> { s, f -> ServerUser().searchUser("tar", 1, 20, s, f) }.map { it.name })
        ok<Unit> { s, f -> blocks.unblockUser(listed[0].id, { s(Unit) }, f) }
        assertTrue(ok<List<Block>> { s, f -> blocks.getBlockingUserList(1, 20, s, f) }.isEmpty())
    }

    @Test
    fun aVisitorWhoseTokenIsRefusedGetsANewOneAndTheCallIsRetried() {
        val stale = await<String> { done -> PublicTokenLoader.loadToken { done(it.token) } }
        backend.stop()
        backend = Backend(System.getProperty("raltetro.const.0")).start(18765)
        assertTrue(ok<List<Book>> { s, f -> books.searchBook(BookType.PET, "x", 1, 20, s, f) }.isEmpty())
        assertNotEquals(stale, repository.publicToken)
        assertNull(repository.userAccount)
    }
}
