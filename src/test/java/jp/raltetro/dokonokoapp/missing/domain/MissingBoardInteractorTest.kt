package jp.raltetro.dokonokoapp.missing.domain

import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.missing.model.EditingMissingInfo
import jp.raltetro.dokonokoapp.missing.model.ServerMissing
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Missing
import jp.raltetro.dokonokoapp.model.RaltetroError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner
import java.util.Date

@RunWith(HostRunner::class)
class MissingBoardInteractorTest : BackendTest() {
    private val interactor = MissingBoardInteractor()

    @Test
    fun aBoardIsFoundNearItsPlaceUntilClosed() {
        newUser("hanako")
        val pet = ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        val info = EditingMissingInfo.instance(pet.id)
        assertEquals(-1, await<RaltetroError?> { done -> interactor.createMissing(info, { done(null) }, { done(it) }) }!!.code)

        info.missingDate = Date()
        info.place = "Ueno park"
        info.latitude = 35.715
        info.longitude = 139.774
        info.situation = "ran off"
        info.correspondence = "call"
        info.contact = "090"
        val board = ok<Missing> { s, f -> interactor.createMissing(info, s, f) }
        val near = ok<List<Missing>> { s, f -> ServerMissing().getMissings(35.71, 139.77, 5, s, f) }
        assertEquals(listOf(board.missingId), near.map { it.missingId })
        assertEquals(pet.id, near[0].book.id)
        assertTrue(ok<List<Missing>> { s, f -> ServerMissing().getMissings(34.69, 135.50, 5, s, f) }.isEmpty())

        ok<Unit> { s, f -> interactor.closeMissing(board.missingId, { s(Unit) }, f) }
        assertTrue(ok<List<Missing>> { s, f -> ServerMissing().getMissings(35.71, 139.77, 5, s, f) }.isEmpty())
    }
}
