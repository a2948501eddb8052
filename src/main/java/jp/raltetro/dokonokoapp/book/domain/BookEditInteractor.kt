/*
 * Sends book edits, and changes of a pet book's ALIVE or DEAD state, through one ServerBook. After
 * each server success it calls onSuccess first and then posts a BookEvent EDIT for that book id on
 * the default EventBus. Failures reach onFailure with no event.
 */
package jp.raltetro.dokonokoapp.book.domain

import org.greenrobot.eventbus.EventBus
import jp.raltetro.dokonokoapp.book.model.EditingBook
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.PetState
import jp.raltetro.dokonokoapp.model.local.BookEvent

class BookEditInteractor {

    private val serverRepository = ServerBook()


    fun editBook(book: EditingBook, sourceBook: EditingBook,
                 onSuccess: () -> Unit,
                 onFailure: (RaltetroError) -> Unit) {

        // If nothing differs from the source, success is reported at once, with no server call and
        // no event.
        if (book.isEquals(sourceBook)) {
            onSuccess()
        } else {
            // Only fields that differ from sourceBook are sent. bookId and type must be non-null
            // here, or the !! throws.
            val params = book.transformToParamsByDiff(sourceBook)
            serverRepository.editBook(book.bookId!!.toLong(), book.type!!, params, {
                onSuccess()

                // 図書の編集が完了したことを通知する
                EventBus.getDefault().post(BookEvent(book.bookId!!.toLong(), BookEvent.Action.EDIT))
            }, onFailure)
        }
    }

    fun switchToMemorialBook(bookId: Long,
                             onSuccess: () -> Unit,
                             onFailure: (RaltetroError) -> Unit) {

        // The switch is done purely by setting the pet state to DEAD, and the revert below sets
        // ALIVE through the same flow.
        serverRepository.editPetBookState(bookId, PetState.DEAD, {
            onSuccess()

            // 図書の編集が完了したことを通知する
            EventBus.getDefault().post(BookEvent(bookId, BookEvent.Action.EDIT))
        }, onFailure)
    }

    fun revertMemorialBookToAlived(bookId: Long,
                                   onSuccess: () -> Unit,
                                   onFailure: (RaltetroError) -> Unit) {

        serverRepository.editPetBookState(bookId, PetState.ALIVE, {
            onSuccess()

            // 図書の編集が完了したことを通知する
            EventBus.getDefault().post(BookEvent(bookId, BookEvent.Action.EDIT))
        }, onFailure)
    }
}
