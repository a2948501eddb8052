/*
 * Fetches and updates the account's notification filter over HTTP. Each call first obtains an
 * account via PublicTokenLoader.loadToken, builds a request with its token and sends it through
 * HttpClient. On failure the error goes to PublicTokenLoader.handleTokenError along with a lambda
 * that repeats the same call.
 */
package jp.raltetro.dokonokoapp.usecase.home.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.GetNotificationFilterRequest
import jp.raltetro.dokonokoapp.api.model.request.PostNotificationFilterRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.NotificationFilter
import jp.raltetro.dokonokoapp.module.net.HttpClient

class UserConfigsRepository {

    fun getNotificationConfigs(onSuccess: (NotificationFilter) -> Unit, onFailure: (RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken { account ->
            val request = GetNotificationFilterRequest(account.token)
            // onFailure receives a RaltetroError built from the status code only when
            // handleTokenError returns a non-null value, and a null result reports nothing from
            // here.
            HttpClient.send(
                request,
                onSuccess = onSuccess,
                onFailure = {
                    PublicTokenLoader.handleTokenError(it) {
                        // The retry re-enters this method from the start, so a token is loaded
                        // again before the request is rebuilt, and both callbacks pass through
                        // unchanged.
                        getNotificationConfigs(onSuccess, onFailure)
                    }?.let { e -> onFailure(RaltetroError(e.statusCode)) }
                }
            )
        }
    }

    /**
     * Each flag is forwarded to the request as given, including null.
     */
    fun postNotificationConfigs(
        favorite: Boolean?,
        comment: Boolean?,
        reply: Boolean?,
        follow: Boolean?,
        onSuccess: (NotificationFilter) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            val request = PostNotificationFilterRequest(
                account.token,
                favorite,
                comment,
                reply,
                follow
            )
            HttpClient.send(
                request,
                onSuccess = onSuccess,
                onFailure = {
                    PublicTokenLoader.handleTokenError(it) {
                        postNotificationConfigs(favorite, comment, reply, follow, onSuccess, onFailure)
                    }?.let { e -> onFailure(RaltetroError(e.statusCode)) }
                }

            )
        }
    }
}
