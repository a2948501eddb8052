/*
 * Loads the list of bookshelves from the server. It first waits for a token from
 * PublicTokenLoader, then sends a GetBookshelvesRequest through HttpClient and passes the
 * BookshelvesResponse to onSuccess. On an HTTP failure, PublicTokenLoader.handleTokenError either
 * runs the given block, which repeats the whole load, or returns an error that is then reported.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.model

import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.GetBookshelvesRequest
import jp.raltetro.dokonokoapp.api.model.response.BookshelvesResponse
import jp.raltetro.dokonokoapp.model.Bookshelves
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient
import jp.raltetro.dokonokoapp.module.net.HttpError

class BookCenterRepository {

    fun loadBookshelves(
        onSuccess: (Bookshelves) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        // The request is built inside the token callback, so nothing is sent until a token exists.
        PublicTokenLoader.loadToken { account: AccountData ->
            HttpClient.send(
                request = GetBookshelvesRequest(
                    token = account.token
                ),
                onSuccess = { response: BookshelvesResponse ->
                    onSuccess(response)
                },
                onFailure = { error: HttpError ->
                    // retries after a token refresh, otherwise reports the error
                    val e = PublicTokenLoader.handleTokenError(error) {
                        // Re-entering this method with the original callbacks restarts from
                        // loadToken, so the retry carries whatever token is current at that point.
                        loadBookshelves(
                            onSuccess = onSuccess,
                            onFailure = onFailure
                        )
                    }
                    if (e != null) {
                        // A null result from handleTokenError means nothing is reported here.
                        // Otherwise the HTTP status code becomes the RaltetroError.
                        onFailure(RaltetroError(e.statusCode))
                    }
                }
            )
        }
    }
}
