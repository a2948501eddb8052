/*
 * Loads a user profile and, when asked, that user's books, and delivers both in a single onSuccess
 * call. If the profile belongs to the signed-in user, the app-wide account repository is updated
 * first. Books come from the profile response when it holds fewer than the threshold. Otherwise a
 * separate ServerBook request fetches them, and its failure goes to the same onFailure.
 */
package jp.raltetro.dokonokoapp.user.domain

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.user.model.ServerUser

class UserInteractor {

    private val userRepository = ServerUser()
    internal val booksRepository = ServerBook()
    internal val accountRepository = RaltetroApp.accountRepository

    fun loadUserData(userId: Long, shouldLoadBooks: Boolean = true,
                     onSuccess: (User, List<Book>) -> Unit,
                     onFailure: (RaltetroError) -> Unit) {
        userRepository.loadUser(userId, { user ->
            if (user.isMine) {
                accountRepository.updateUserAccount(user)
            }
            if (shouldLoadBooks) {
                // For example, 5 embedded books are passed straight through. A list of 20 or more,
                // or a null list, triggers loadUserBooks instead.
                if (user.books != null && user.books!!.size < USER_BOOKS_COUNT_THRESHOLD) {
                    onSuccess(user, user.books!!)
                } else {
                    booksRepository.loadUserBooks(userId, {
                        onSuccess(user, it)
                    }, onFailure)
                }
            } else {
                // When books are not wanted, an empty list is passed, so onSuccess always receives
                // a non-null list.
                onSuccess(user, emptyList())
            }
        }, onFailure)
    }

    companion object {
        private var USER_BOOKS_COUNT_THRESHOLD = 20
    }
}
