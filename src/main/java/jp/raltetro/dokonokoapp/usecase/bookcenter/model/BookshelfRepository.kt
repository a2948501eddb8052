/*
 * Loads a single bookshelf, chosen by bookshelfCode, from the server. A token from
 * PublicTokenLoader is obtained first, then a GetBookshelfRequest is sent through HttpClient and
 * the result goes straight to onSuccess. On an HTTP failure, PublicTokenLoader.handleTokenError
 * either runs the given block, which repeats the load with the same code and callbacks, or returns
 * an error that is then reported.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.model

import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.GetBookshelfRequest
import jp.raltetro.dokonokoapp.model.Bookshelf
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient
import jp.raltetro.dokonokoapp.module.net.HttpError

class BookshelfRepository {

    /**
     * - 本棚取得
     */
    fun loadBookshelf(
        bookshelfCode: String,
        onSuccess: (Bookshelf) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        // The request is built inside the token callback, so nothing is sent until a token exists.
        PublicTokenLoader.loadToken { account: AccountData ->
            HttpClient.send(
                request = GetBookshelfRequest(
                    token = account.token,
                    bookshelfCode = bookshelfCode
                ),
                onSuccess = onSuccess,
                onFailure = { error: HttpError ->
                    // retries after a token refresh, otherwise reports the error
                    val e = PublicTokenLoader.handleTokenError(error) {
                        // The retry restarts from loadToken, so the resent request uses whatever
                        // token is current at that point.
                        loadBookshelf(
                            bookshelfCode = bookshelfCode,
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
