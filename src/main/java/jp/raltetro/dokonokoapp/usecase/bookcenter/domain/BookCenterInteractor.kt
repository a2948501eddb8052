/*
 * Forwards a request for all bookshelves to a BookCenterRepository it creates itself, passing both
 * callbacks through unchanged.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.domain

import jp.raltetro.dokonokoapp.model.Bookshelves
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.usecase.bookcenter.model.BookCenterRepository

class BookCenterInteractor {

    private val serverRepository = BookCenterRepository()

    fun loadBookshelves(
        onSuccess: (Bookshelves) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        // No data is transformed here, and the callbacks run on whatever thread the repository
        // calls them.
        serverRepository.loadBookshelves(
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }
}
