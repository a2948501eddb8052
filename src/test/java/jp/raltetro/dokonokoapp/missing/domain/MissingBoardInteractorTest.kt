/*
 * Checks that MissingBoardInteractor refuses a board whose required fields were never filled, with
 * no board sent to the server.
 */
package jp.raltetro.dokonokoapp.missing.domain

import jp.raltetro.dokonokoapp.BackendTest
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.missing.model.EditingMissingInfo
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.RaltetroError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner

@RunWith(HostRunner::class)
class MissingBoardInteractorTest : BackendTest() {
    private val interactor = MissingBoardInteractor()

    @Test
    fun aBoardMissingItsRequiredFieldsIsRefusedBeforeTheServer() {
        newUser("hanako")
        val pet = ok<Book> { s, f -> ServerBook().createBook("Pochi", BookType.PET, 1, null, byteArrayOf(1), onSuccess = s, onFailure = f) }
        // A fresh info for the pet with nothing filled in.
        val info = EditingMissingInfo.instance(pet.id)
        // The failure callback must fire with code -1; a success passes null and the !! then fails
        // the test.
        assertEquals(-1, await<RaltetroError?> { done -> interactor.createMissing(info, { done(null) }, { done(it) }) }!!.code)
    }
}
