/*
 * Wraps user-related server calls in one callback pattern: loading a user or a book's followers,
 * editing, searching and deleting users. Each method first asks PublicTokenLoader for an account,
 * builds a request with that account's token and sends it through HttpClient. When a send fails,
 * the error goes to PublicTokenLoader.handleTokenError together with a lambda that re-runs the
 * same method with the same arguments, so a retry loads a token again. The class keeps no state of
 * its own, and results reach the caller only through the onSuccess and onFailure callbacks.
 */
package jp.raltetro.dokonokoapp.user.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.DeleteUserRequest
import jp.raltetro.dokonokoapp.api.model.request.GetBooksFollowersRequest
import jp.raltetro.dokonokoapp.api.model.request.GetUserRequest
import jp.raltetro.dokonokoapp.api.model.request.ModifyUserRequest
import jp.raltetro.dokonokoapp.api.model.request.SearchUsersRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.module.net.HttpClient

class ServerUser {
    fun loadUser(userId: Long, onSuccess: (User)->Unit, onFailure: (RaltetroError) -> Unit) {
        // Everything below runs inside the token callback, so the request is built only once an
        // account with a token has been handed over.
        PublicTokenLoader.loadToken(onSuccess = { account ->
            HttpClient.send(
                request = GetUserRequest(userId, account.token),
                onSuccess = onSuccess,
                onFailure = {
                    PublicTokenLoader.handleTokenError(it) { loadUser(userId, onSuccess, onFailure) }?.let {
                        // Reached only when handleTokenError returns a non-null error; when it
                        // returns null, the caller's onFailure is not called from this branch.
                        onFailure(RaltetroError(it.statusCode))
                    }
                }
            )
        })
    }

    /**
     * page and perPage go into the request unchanged, with no range check here.
     */
    fun loadFollowersOfBook(bookId: Long, page: Long, perPage: Int, onSuccess: (List<User>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken(onSuccess = { account ->
            HttpClient.send(
                request = GetBooksFollowersRequest(account.token, bookId, page, perPage),
                onSuccess = onSuccess,
                onFailure = {
                    PublicTokenLoader.handleTokenError(it) { loadFollowersOfBook(bookId, page, perPage, onSuccess, onFailure) }?.let {
                        onFailure(RaltetroError(it.statusCode))
                    }
                }
            )
        })
    }

    /**
     * Only this method sets serializeNulls = true on the send, so a field cleared to null reaches
     * the server.
     */
    fun editUser(userId: Long, params: Map<String, String?>, onSuccess: ()->Unit, onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken(onSuccess = { account ->
            HttpClient.send(
                request = ModifyUserRequest(account.token, userId, params),
                serializeNulls = true,
                onSuccess = { onSuccess() },
                onFailure = {
                    PublicTokenLoader.handleTokenError(it) { editUser(userId, params, onSuccess, onFailure) }?.let {
                        // As in most methods here, only the status code is carried into the
                        // RaltetroError.
                        onFailure(RaltetroError(it.statusCode))
                    }
                }
            )
        })
    }

    fun editUserEmail(userId: Long, email: String, onSuccess: ()->Unit, onFailure: (RaltetroError) -> Unit) {
        // An EditingUser with only userId and email set is turned into the parameter map, instead
        // of taking a caller-built map as editUser does.
        PublicTokenLoader.loadToken(onSuccess = { account ->
            val params = EditingUser().apply {
                this.userId = userId
                this.email = email
            }
            HttpClient.send(
                request = ModifyUserRequest(account.token, userId, params.transformToParams()),
                onSuccess = { onSuccess() },
                onFailure = {
                    PublicTokenLoader.handleTokenError(it) { editUserEmail(userId, email, onSuccess, onFailure) }?.let {
                        // Unlike the other methods, this one also passes it.errorCode, so the
                        // caller receives the server's error code along with the status code.
                        onFailure(RaltetroError(it.statusCode, it.errorCode))
                    }
                }
            )
        })
    }

    /**
     * Same flow as editUserEmail, but only language is set on the EditingUser, and serializeNulls
     * is not passed to the send.
     */
    fun editUserLanguage(userId: Long, language: String, onSuccess: ()->Unit, onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken(onSuccess = { account ->
            val params = EditingUser().apply {
                this.userId = userId
                this.language = language
            }
            HttpClient.send(
                request = ModifyUserRequest(account.token, userId, params.transformToParams()),
                onSuccess = { onSuccess() },
                onFailure = {
                    PublicTokenLoader.handleTokenError(it) { editUserLanguage(userId, language, onSuccess, onFailure) }?.let {
                        onFailure(RaltetroError(it.statusCode))
                    }
                }
            )
        })
    }

    /**
     * The query string is passed through as given; paging works as in loadFollowersOfBook.
     */
    fun searchUser(query: String, page: Long, perPage: Int, onSuccess: (List<User>)->Unit, onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken(onSuccess = { account ->
            HttpClient.send(
                request = SearchUsersRequest(account.token, query, page, perPage),
                onSuccess = onSuccess,
                onFailure = {
                    PublicTokenLoader.handleTokenError(it) { searchUser(query, page, perPage, onSuccess, onFailure) }?.let {
                        onFailure(RaltetroError(it.statusCode))
                    }
                }
            )
        })
    }

    /**
     * The wrapping onSuccess lambda drops the value HttpClient hands it, so the caller's onSuccess
     * takes no argument.
     */
    fun deleteUser(userId: Long, onSuccess: ()->Unit, onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken(onSuccess = { account ->
            HttpClient.send(
                request = DeleteUserRequest(account.token, userId),
                onSuccess = { onSuccess() },
                onFailure = {
                    PublicTokenLoader.handleTokenError(it) { deleteUser(userId, onSuccess, onFailure) }?.let {
                        // A retry through the lambda repeats the delete with a freshly loaded
                        // token, and failures are reported with the status code only.
                        onFailure(RaltetroError(it.statusCode))
                    }
                }
            )
        })
    }
}
