/*
 * Gathers home-screen data for the signed-in account. It first fetches that user with their books,
 * then their followed books, and delivers all three to one success callback.
 */
package jp.raltetro.dokonokoapp.usecase.home.domain

import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.book.domain.BooksListInteractor
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.user.domain.UserInteractor

class HomeInteractor {
    companion object {
        val COUNT_FOLLOWING_BOOKS = 9
    }

    private val accountInteractor = AccountInteractor
    private val userInteractor = UserInteractor()
    internal val booksInteractor = BooksListInteractor()

    var userDetails: User? = null
    var userFollowingBooks: List<Book> = emptyList()
    var userBooks: List<Book> = emptyList()

    /**
     * This is a getter, so each read reflects the account's current sign-in state.
     */
    val hasSignIn get() = accountInteractor.hasSignin
    fun getUser() = accountInteractor.userAccount?.user

    fun loadUserInfo(onSuccess: (User, List<Book>, List<Book>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        // Without a signed-in user nothing is requested and neither callback runs.
        getUser()?.let {
            // The nested request is keyed by the returned user's id and passes 1 and
            // COUNT_FOLLOWING_BOOKS + 1, which is 10.
            userInteractor.loadUserData(it.id, onSuccess = { user, books ->
                booksInteractor.loadFollowingBooks(
                        user.id,
                        1, COUNT_FOLLOWING_BOOKS + 1,
                        { onSuccess(user, books, it) },
                        onFailure
                )
            }, onFailure = onFailure)
        }
    }
}
