/*
 * Gives callers callback-style access to the server's book operations, covering lookups, lists,
 * searches, follow changes, creation, edits and deletion. Each call runs the same two-stage path:
 * PublicTokenLoader.loadToken supplies an account, its token is built into a request object, and
 * HttpClient.send hands the parsed response to onSuccess or the error to a failure lambda. The
 * class keeps no fields, so calls share no state here and can be made in any order. The only
 * required order is token first, then request, inside each call.
 */
package jp.raltetro.dokonokoapp.book.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.BaseRequest
import jp.raltetro.dokonokoapp.api.model.request.CreateBookRequest
import jp.raltetro.dokonokoapp.api.model.request.CreateMemorialBookRequest
import jp.raltetro.dokonokoapp.api.model.request.CreatePetBookRequest
import jp.raltetro.dokonokoapp.api.model.request.DeleteBookRequest
import jp.raltetro.dokonokoapp.api.model.request.FollowBookRequest
import jp.raltetro.dokonokoapp.api.model.request.GetBookByIdentifierRequest
import jp.raltetro.dokonokoapp.api.model.request.GetBookRequest
import jp.raltetro.dokonokoapp.api.model.request.GetTagBookRequest
import jp.raltetro.dokonokoapp.api.model.request.GetUserBooksRequest
import jp.raltetro.dokonokoapp.api.model.request.GetUserFollowingBooksRequest
import jp.raltetro.dokonokoapp.api.model.request.ModifyBookRequest
import jp.raltetro.dokonokoapp.api.model.request.ModifyPetStateRequest
import jp.raltetro.dokonokoapp.api.model.request.SearchBooksRequest
import jp.raltetro.dokonokoapp.api.model.request.SearchPetBooksRequest
import jp.raltetro.dokonokoapp.api.model.request.UnfollowBookRequest
import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient
import java.net.HttpURLConnection

/**
 * Wraps the book endpoints in callbacks. Every method fetches a token first, then sends the
 * request. If the send fails, the error goes to PublicTokenLoader.handleTokenError along with a
 * lambda that reruns the same method with the same arguments, so a retry fetches a fresh token
 * too. A non-null return from handleTokenError is passed to onFailure as a RaltetroError carrying
 * only its status code. followBook is the one method that also passes the error code.
 */
class ServerBook {
    /**
     * Picks the request target from bookType. Only BookType.PET selects TARGET_PET_BOOK; null or
     * any other value, for example a notebook type, falls back to TARGET_BOOK.
     */
    fun loadBook(
        bookId: Long,
        bookType: String?,
        onSuccess: (Book) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        // Everything below runs inside the token callback, so no request is built until an account
        // is available.
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                GetBookRequest(
                    if (bookType == BookType.PET) GetBookRequest.TARGET_PET_BOOK else GetBookRequest.TARGET_BOOK,
                    account.token,
                    bookId
                ),
                onSuccess = onSuccess
            ) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    // The retry lambda passes the original arguments, including both callbacks, so
                    // a retried call reports to the same caller. When handleTokenError returns
                    // null, this method itself calls neither callback.
                    loadBook(bookId, bookType, onSuccess, onFailure)
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }

    /**
     * The server returns a list here, and only its first element is delivered. An empty list is
     * reported to onFailure as not found.
     */
    fun loadBook(
        identifier: String,
        bookType: String,
        onSuccess: (Book) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        // The success lambda adapts the list response to the single-Book onSuccess. With [] it
        // reports 404, and with [a, b] it delivers a.
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                GetBookByIdentifierRequest(bookType, account.token, identifier),
                onSuccess = { bookResponses: List<BookResponse> ->
                    val first = bookResponses.firstOrNull()
                    if (first != null) onSuccess(first) else onFailure(RaltetroError(HttpURLConnection.HTTP_NOT_FOUND))
                }
            ) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    loadBook(identifier, bookType, onSuccess, onFailure)
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }

    /**
     * Looks up the book for one tag string. A failure is reported with its status code only.
     */
    fun loadTagBook(
        tag: String,
        onSuccess: (Book) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(GetTagBookRequest(account.token, tag), onSuccess = onSuccess) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    loadTagBook(tag, onSuccess, onFailure)
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }

    /**
     * Offers callers no paging, unlike loadUserFollowingBooks.
     */
    fun loadUserBooks(
        userId: Long,
        onSuccess: (List<Book>) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        // Fixed 1 and 1000 sit in the positions where loadUserFollowingBooks passes page and
        // perPage. A user's books beyond that window are not requested by this call.
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                GetUserBooksRequest(userId, 1, 1000, account.token),
                onSuccess = onSuccess
            ) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    loadUserBooks(userId, onSuccess, onFailure)
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }

    /**
     * Pages through the books a user follows. page and perPage go to the request unchanged and are
     * reused as-is on retry, so a retry fetches the same page.
     */
    fun loadUserFollowingBooks(
        userId: Long,
        page: Long,
        perPage: Int,
        onSuccess: (List<Book>) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                GetUserFollowingBooksRequest(
                    userId,
                    page,
                    perPage,
                    account.token
                ),
                onSuccess = onSuccess
            ) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    loadUserFollowingBooks(
                        userId,
                        page,
                        perPage,
                        onSuccess,
                        onFailure
                    )
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }

    /**
     * Takes an array of ids, so one request can follow several books. Unlike the other methods,
     * failure keeps e.errorCode as well as the status code, so callers can tell server error
     * reasons apart.
     */
    fun followBook(
        bookId: Array<Long>,
        onSuccess: () -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(FollowBookRequest(account.token, bookId),
                onSuccess = { onSuccess() }) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    // The retry resends the same whole array, not only the ids that might have
                    // failed.
                    followBook(bookId, onSuccess, onFailure)
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode, e.errorCode))
                }
            }
        }
    }

    /**
     * Follows the single-id form. The success lambda drops the response body, so onSuccess
     * receives nothing.
     */
    fun unfollowBook(
        bookId: Long,
        onSuccess: () -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(UnfollowBookRequest(account.token, bookId),
                onSuccess = { onSuccess() }) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    unfollowBook(bookId, onSuccess, onFailure)
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }

    /**
     * Which arguments are required depends on type. NOTEBOOK needs description, PET needs
     * petClassificationId, and memorialComment is read only for PET.
     */
    @Suppress("LongParameterList")
    fun createBook(
        name: String,
        type: String,
        petClassificationId: Long?,
        description: String?,
        icon: ByteArray,
        memorialComment: String? = null,
        onSuccess: (Book) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            val request: BaseRequest<BookResponse> = if (type == BookType.NOTEBOOK) {
                // For NOTEBOOK, a null description makes !! throw NullPointerException inside the
                // token callback rather than reaching onFailure.
                CreateBookRequest(account.token, type, name, description!!, icon)
            } else if (type == BookType.PET) {
                // A non-null memorialComment, even an empty one, selects the memorial request.
                // Only null selects the plain pet request.
                if (memorialComment != null) {
                    CreateMemorialBookRequest(
                        account.token,
                        type,
                        name,
                        petClassificationId!!,
                        icon,
                        memorialComment
                    )
                } else {
                    CreatePetBookRequest(
                        account.token,
                        type,
                        name,
                        petClassificationId!!,
                        icon
                    )
                }
            } else {
                // Any type other than NOTEBOOK or PET throws here, inside the token callback.
                // onFailure is not called and no request is sent.
                throw IllegalStateException("unsupported type")
            }

            // The request is built before sending and is not reused on retry. The recursive
            // createBook call below rebuilds it from the same arguments with the new token.
            HttpClient.send(request, onSuccess = onSuccess) {
                PublicTokenLoader.handleTokenError(it) {
                    createBook(
                        name,
                        type,
                        petClassificationId,
                        description,
                        icon,
                        memorialComment,
                        onSuccess,
                        onFailure
                    )
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }

    /**
     * target is mapped to one of two request targets, the same way as loadBook by id: only
     * BookType.PET gives TARGET_PET_BOOK. params is passed through whole, null values included,
     * and the same map is resent on retry.
     */
    fun editBook(
        bookId: Long,
        target: String,
        params: Map<String, String?>,
        onSuccess: () -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        // The boolean passed to HttpClient.send after the request is positional, whereas most
        // sibling methods name onSuccess. It sits before the success lambda.
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                ModifyBookRequest(
                    account.token,
                    if (target == BookType.PET) ModifyBookRequest.TARGET_PET_BOOK else ModifyBookRequest.TARGET_BOOK,
                    bookId,
                    params
                ),
                true,
                { onSuccess() }
            ) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    editBook(bookId, target, params, onSuccess, onFailure)
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }

    /**
     * Changes only the state string of a pet book, through its own request type rather than
     * editBook's params map.
     */
    fun editPetBookState(
        bookId: Long,
        state: String,
        onSuccess: () -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                ModifyPetStateRequest(
                    account.token,
                    bookId,
                    state
                ),
                onSuccess = { onSuccess() }
            ) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    editPetBookState(bookId, state, onSuccess, onFailure)
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }

    /**
     * Keyword search: type, query, page and perPage go straight into SearchBooksRequest. The
     * result list is handed over unchanged.
     */
    fun searchBook(
        type: String,
        query: String,
        page: Long,
        perPage: Int,
        onSuccess: (List<Book>) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                SearchBooksRequest(
                    account.token,
                    type,
                    query,
                    page,
                    perPage
                ),
                onSuccess = onSuccess
            ) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    searchBook(
                        type,
                        query,
                        page,
                        perPage,
                        onSuccess,
                        onFailure
                    )
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }

    /**
     * Location search: latitude, longitude and within are passed unchanged to
     * SearchPetBooksRequest. Units are whatever that request and the server expect, and nothing
     * here checks their range.
     */
    fun searchPetBook(
        latitude: Double,
        longitude: Double,
        within: Int,
        page: Long,
        perPage: Int,
        onSuccess: (List<Book>) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                SearchPetBooksRequest(
                    account.token,
                    latitude,
                    longitude,
                    within,
                    page,
                    perPage
                ),
                onSuccess = onSuccess
            ) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    searchPetBook(latitude, longitude, within, page, perPage, onSuccess, onFailure)
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }

    /**
     * Deletes by id and signals success with no value. A failure after handleTokenError gives only
     * the status code.
     */
    fun deleteBook(bookId: Long, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(DeleteBookRequest(account.token, bookId),
                onSuccess = { onSuccess() }) { error ->
                PublicTokenLoader.handleTokenError(error) {
                    // The retry reissues the delete with the same id and a freshly loaded token.
                    deleteBook(bookId, onSuccess, onFailure)
                }?.let { e ->
                    onFailure(RaltetroError(e.statusCode))
                }
            }
        }
    }
}
