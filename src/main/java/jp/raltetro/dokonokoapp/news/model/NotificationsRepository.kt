/*
 * Fetches pages of notifications, fetches the latest notification and records the last-read
 * notification id, all through one pattern: load a public token, send a request built with it
 * through HttpClient, and pass the result to the caller's callbacks. Failures go to
 * PublicTokenLoader.handleTokenError, whose procWhenFailed re-invokes the same public method with
 * the original arguments, so a retry starts again from token loading. A non-null result from that
 * handler becomes a RaltetroError carrying only its status code.
 */
package jp.raltetro.dokonokoapp.news.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.GetLatestNotificationRequest
import jp.raltetro.dokonokoapp.api.model.request.GetNotificationsRequest
import jp.raltetro.dokonokoapp.api.model.request.ModifyReadNotificationsRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.LatestNotification
import jp.raltetro.dokonokoapp.model.Notification
import jp.raltetro.dokonokoapp.module.net.HttpClient

/**
 * Holds no fields, so each call is independent and instances are interchangeable.
 */
class NotificationsRepository {

    /**
     * Both page and lessThanId may be null and go unchanged into GetNotificationsRequest; how they
     * combine with perPage is left to the request.
     */
    fun load(
        page: Long?,
        lessThanId: Long?,
        perPage: Int,
        onSuccess: (Notification) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        // Built first but run only when loadToken hands over an account, so the request always
        // carries the token from that load.
        val executeFunction = { token: String ->
            HttpClient.send(
                request = GetNotificationsRequest(
                    token = token,
                    page = page,
                    lessThanId = lessThanId,
                    perPage = perPage
                ),
                onSuccess = { onSuccess(it) },
                onFailure = { error ->
                    // A token error retries the call once the token is refreshed; anything else is returned.
                    val result =
                        PublicTokenLoader.handleTokenError(
                            error = error,
                            procWhenFailed = {
                                load(
                                    page = page,
                                    lessThanId = lessThanId,
                                    perPage = perPage,
                                    onSuccess = onSuccess,
                                    onFailure = onFailure
                                )
                            }
                        )
                    if (result != null) {
                        // A non-null result is final and keeps only its statusCode; a null result
                        // fires no callback from this branch.
                        onFailure(RaltetroError(result.statusCode))
                    }
                }
            )
        }

        // Because the retry re-enters load, it goes through loadToken again instead of reusing the
        // token captured by executeFunction.
        PublicTokenLoader.loadToken { account ->
            executeFunction(account.token)
        }
    }

    /**
     * Same flow as load with no paging input; onSuccess is handed to HttpClient directly rather
     * than wrapped.
     */
    fun loadLatest(
        onSuccess: (LatestNotification) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        val executeFunction = { token: String ->
            HttpClient.send(
                request = GetLatestNotificationRequest(
                    token = token
                ),
                onSuccess = onSuccess,
                onFailure = { error ->
                    val result =
                        PublicTokenLoader.handleTokenError(
                            error = error,
                            procWhenFailed = {
                                loadLatest(
                                    onSuccess = onSuccess,
                                    onFailure = onFailure
                                )
                            }
                        )
                    if (result != null) {
                        // Mirrors load: only the status code reaches the caller, and a null result
                        // calls nothing here.
                        onFailure(RaltetroError(result.statusCode))
                    }
                }
            )
        }

        PublicTokenLoader.loadToken { account ->
            executeFunction(account.token)
        }
    }

    /**
     * readId is captured by the retry closure, so a retry after a token error sends the same id;
     * onSuccess gets no response data.
     */
    fun updateReadNotificationId(
        readId: Long,
        onSuccess: () -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        val executeFunction = { token: String ->
            HttpClient.send(
                request = ModifyReadNotificationsRequest(token = token, readId = readId),
                onSuccess = { onSuccess() },
                onFailure = { error ->
                    val result =
                        PublicTokenLoader.handleTokenError(
                            error = error,
                            procWhenFailed = {
                                updateReadNotificationId(
                                    readId = readId,
                                    onSuccess = onSuccess,
                                    onFailure = onFailure
                                )
                            }
                        )
                    if (result != null) {
                        // Same mapping as the other methods: status code only, nothing on null.
                        onFailure(RaltetroError(result.statusCode))
                    }
                }
            )
        }

        PublicTokenLoader.loadToken { account ->
            executeFunction(account.token)
        }
    }

}
