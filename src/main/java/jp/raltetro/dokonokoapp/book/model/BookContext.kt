/*
 * Maps a Book or an EditingBook to one of four display contexts. Both overloads check the book
 * type first and then the pet state.
 */
package jp.raltetro.dokonokoapp.book.model

import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.PetState

enum class BookContext {
    NOTEBOOK,
    PETBOOK,
    MISSING_PETBOOK,
    MEMORIAL_PETBOOK;

    companion object {
        fun from(book: Book): BookContext {
            // Branch order matters: a NOTEBOOK maps to NOTEBOOK even if its pet state is MISSING
            // or DEAD, and any other state falls back to PETBOOK.
            return when {
                book.type == BookType.NOTEBOOK -> NOTEBOOK
                book.petState == PetState.MISSING -> MISSING_PETBOOK
                book.petState == PetState.DEAD -> MEMORIAL_PETBOOK
                else -> PETBOOK
            }
        }

        fun from(book: EditingBook): BookContext {
            return when {
                book.type == BookType.NOTEBOOK -> NOTEBOOK
                book.state == PetState.MISSING -> MISSING_PETBOOK
                book.state == PetState.DEAD -> MEMORIAL_PETBOOK
                else -> PETBOOK
            }
        }
    }
}
