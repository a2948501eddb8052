/*
 * Sends book and user searches to their server repositories with a fixed page size of
 * NUMBER_PER_PAGE, and passes results or errors straight to the caller's callbacks.
 */
package jp.raltetro.dokonokoapp.search.domain

import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.user.model.ServerUser

class SearchInteractor {
  private val bookSearchRepository = ServerBook()
  private val userSearchRepository = ServerUser()

  fun searchBooks(type: String, query: String,
                  page: Long,
                  onSuccess: (List<Book>) -> Unit,
                  onFailure: (RaltetroError) -> Unit) {
    var keyword = query
    // Drop a leading half- or full-width hash sign
    if (keyword.startsWith("#") || keyword.startsWith("＃")) {
      // Only one leading sign is removed, so "##cat" is sent as "#cat" and a lone "#" becomes an
      // empty keyword.
      keyword = keyword.substring(1)
    }
    bookSearchRepository
      .searchBook(type, keyword, page, NUMBER_PER_PAGE, onSuccess, onFailure)
  }

  fun searchUsers(query: String,
                  page: Long,
                  onSuccess: (List<User>) -> Unit,
                  onFailure: (RaltetroError) -> Unit) {
    userSearchRepository.searchUser(
      query, page, NUMBER_PER_PAGE, onSuccess, onFailure)
  }

  companion object {
    /**
     * Both searches use this page size, and the private setter stops code outside the class from
     * changing it.
     */
    var NUMBER_PER_PAGE = 20
      private set
  }
}
