/*
 * Creates notebook, pet and memorial books through one shared ServerBook. After each server
 * success it calls the caller's onSuccess, then posts a BookEvent CREATE with the new book's id
 * and the book on the default EventBus. Failures go straight to the caller's onFailure and post no
 * event.
 */
package jp.raltetro.dokonokoapp.book.domain

import org.greenrobot.eventbus.EventBus
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.ClassificationKind
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.local.BookEvent

class BookComposeInteractor {

    val server = ServerBook()

    fun createBook(name: String, description: String, icon: ByteArray,
                   onSuccess: (Book) -> Unit,
                   onFailure: (RaltetroError) -> Unit) {

        // Notebooks send no classification id but keep the description.
        server.createBook(name, BookType.NOTEBOOK, null, description, icon, onSuccess = {
            onSuccess(it)

            EventBus.getDefault().post(BookEvent(it.id, BookEvent.Action.CREATE, it))
        }, onFailure = onFailure)
    }

    fun createPetBook(name: String, classification: String, icon: ByteArray,
                      onSuccess: (Book) -> Unit,
                      onFailure: (RaltetroError) -> Unit) {

        // Pet books turn the classification text into an id through ClassificationKind and send no
        // description.
        server.createBook(name, BookType.PET, ClassificationKind.getId(classification), null, icon, onSuccess = {
            onSuccess(it)

            EventBus.getDefault().post(BookEvent(it.id, BookEvent.Action.CREATE, it))
        }, onFailure = onFailure)
    }

    fun createMemorialBook(name: String, classification: String, icon: ByteArray, memorialComment: String,
                           onSuccess: (Book) -> Unit,
                           onFailure: (RaltetroError) -> Unit) {

        // Memorial books use the PET type plus a memorial comment. The callbacks are passed by
        // position here, so their order must match ServerBook.createBook.
        server.createBook(name, BookType.PET, ClassificationKind.getId(classification), null, icon, memorialComment, {
            onSuccess(it)

            EventBus.getDefault().post(BookEvent(it.id, BookEvent.Action.CREATE, it))
        }, onFailure)
    }
}
