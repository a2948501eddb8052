/*
 * Describes a create, edit or delete of a book by id, optionally carrying the Book.
 */
package jp.raltetro.dokonokoapp.model.local

import jp.raltetro.dokonokoapp.model.Book

data class BookEvent(
    val bookId: Long,
    val action: Action,
    val book: Book? = null
) : LocalEvent {
    enum class Action { CREATE, EDIT, DELETE }
}
