/*
 * Provides two bookshelf operations. One loads a single bookshelf by its code through a
 * BookshelfRepository, with the callbacks forwarded unchanged. The other looks up a localized
 * description string for one of three known bookshelf codes.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.domain

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Bookshelf
import jp.raltetro.dokonokoapp.model.BookshelfCode
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.bookcenter.model.BookshelfRepository

class BookshelfInteractor {

    private val serverRepository = BookshelfRepository()

    private val strings = Resource

    fun loadBookshelf(
        bookshelfCode: String,
        onSuccess: (Bookshelf) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        serverRepository.loadBookshelf(
            bookshelfCode = bookshelfCode,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    /**
     * Matches the code by string equality against NEWBIE, POPULAR_TAG and RECOMMEND, and loads the
     * matching string resource through Resource on each call.
     */
    fun getDescriptionOfBookshelf(bookshelfCode: String): String {
        return when {
            bookshelfCode == BookshelfCode.NEWBIE -> {
                strings.loadString(R.string.bookshelf_newbie_description)
            }
            bookshelfCode == BookshelfCode.POPULAR_TAG -> {
                strings.loadString(R.string.bookshelf_popular_description)
            }
            bookshelfCode == BookshelfCode.RECOMMEND -> {
                strings.loadString(R.string.bookshelf_recommend_description)
            }
            else -> {
                // Any other code throws instead of returning a default, so callers must pass one
                // of those three codes.
                throw IllegalStateException("undefined bookshelf code")
            }
        }
    }
}
