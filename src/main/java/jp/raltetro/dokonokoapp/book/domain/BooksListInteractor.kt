/*
 * Forwards paging and location-search requests for books to a ServerBook instance this interactor
 * owns. Results and errors come back only through the caller's onSuccess and onFailure callbacks.
 */
package jp.raltetro.dokonokoapp.book.domain

import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.RaltetroError

class BooksListInteractor {
    private val serverBookRepository = ServerBook()

    companion object {
        // Default page size for both methods; the private setter means only this class can change
        // it.
        var LOADING_BOOKS_COUNT_PER_PAGE = 21
            private set
    }

    fun loadFollowingBooks(userId: Long, page: Long, perPage: Int = LOADING_BOOKS_COUNT_PER_PAGE, onSuccess: (List<Book>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        this.serverBookRepository.loadUserFollowingBooks(userId, page, perPage, onSuccess, onFailure)
    }

    fun searchPetBooks(latitude: Double, longitude: Double, within: Int, page: Long, perPage: Int = LOADING_BOOKS_COUNT_PER_PAGE, onSuccess: (List<Book>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        // Integer division truncates the radius before forwarding: 2500 becomes 2, and any within
        // below 1000 becomes 0.
        this.serverBookRepository.searchPetBook(latitude, longitude, within / 1000, page, perPage, onSuccess, onFailure)
    }
}
