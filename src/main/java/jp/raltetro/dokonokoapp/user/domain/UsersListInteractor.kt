/*
 * Loads one page of the users who follow a given book. The page size is fixed at 20 and kept in a
 * companion property that outside code can read but not change.
 */
package jp.raltetro.dokonokoapp.user.domain

import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.user.model.ServerUser

class UsersListInteractor {

    private val serverUserRepository = ServerUser()

    fun loadFollowersOfBook(bookId: Long, page: Long, onSuccess: (List<User>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        serverUserRepository.loadFollowersOfBook(bookId, page, NUMBER_OF_LOADING_USERS_PER_PAGE, onSuccess, onFailure)
    }

    companion object {
        var NUMBER_OF_LOADING_USERS_PER_PAGE = 20
            private set

    }


}
