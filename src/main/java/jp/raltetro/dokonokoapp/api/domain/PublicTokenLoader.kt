/*
 * Gets account data for API calls, either from the stored account or through a chain of three
 * requests: session, visitor login, then authorization. Each step's success callback starts the
 * next request and passes the same handler and error callbacks along. Only the last step stores
 * the visitor account and gives it to the handler. A separate method turns 401 responses into an
 * event or a cleared visitor account.
 */
package jp.raltetro.dokonokoapp.api.domain

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.account.model.AccountData
import jp.raltetro.dokonokoapp.account.model.AccountRepository
import jp.raltetro.dokonokoapp.api.model.Constants
import jp.raltetro.dokonokoapp.api.model.request.AuthorizeRequest
import jp.raltetro.dokonokoapp.api.model.request.SessionsRequest
import jp.raltetro.dokonokoapp.api.model.request.VisitorsRequest
import jp.raltetro.dokonokoapp.module.net.HttpClient
import jp.raltetro.dokonokoapp.module.net.HttpError

import org.greenrobot.eventbus.EventBus

object PublicTokenLoader {
    private val accountInteractor = AccountInteractor
    /**
     * Read once, when the object is first used, so RaltetroApp.accountRepository must already be
     * set by then.
     */
    private val accountRepository: AccountRepository = RaltetroApp.accountRepository

    /**
     * A stored account is handed over at once with no request. Otherwise the visitor chain runs,
     * and its errors are swallowed by the empty callback, so onSuccess is never called on failure.
     */
    fun loadToken(onSuccess: (AccountData) -> Unit) =
        accountRepository.account?.run(onSuccess)
            ?: startGetSessionToken(onSuccess, { })

    /**
     * First step: the session token from this response is the only input passed on to the visitor
     * login.
     */
    private fun startGetSessionToken(
        handler: (AccountData) -> Unit,
        error: (HttpError) -> Unit
    ) =
        HttpClient.send(
            SessionsRequest(Constants.clientId(), "post", "/api/v1/visitors"),
            onSuccess = { startLoginAsVisitor(it.token, handler, error) },
            onFailure = { error(it) }
        )

    private fun startLoginAsVisitor(
        sessionToken: String,
        handler: (AccountData) -> Unit,
        error: (HttpError) -> Unit
    ) =
        HttpClient.send(
            VisitorsRequest(Constants.clientId(), sessionToken),
            onSuccess = { startAuthorize(it.visitorId, handler, error) },
            onFailure = { error(it) }
        )

    /**
     * The account is stored before visitorAccount is read back with !!, so the handler gets the
     * account just saved. Swapping the two lines would throw.
     */
    private fun startAuthorize(
        visitorId: String,
        handler: (AccountData) -> Unit,
        error: (HttpError) -> Unit
    ) =
        HttpClient.send(
            AuthorizeRequest(Constants.clientId(), visitorId),
            onSuccess = {
                accountRepository.storeVisitorAccount(it.resourceOwnerId, visitorId, it.token)
                accountRepository.visitorAccount!!.run(handler)
            },
            onFailure = { error(it) }
        )

    // Returns null when the error was handled here (401), otherwise the original error.
    fun handleTokenError(error: HttpError, procWhenFailed: () -> Unit): HttpError? {
        return when (error.statusCode) {
            401 -> {
                // Signed-in users get an event posted for subscribers to handle. Visitors have
                // their stored visitor account cleared before procWhenFailed runs.
                if (accountInteractor.hasSignin) {
                    EventBus.getDefault().post(UnauthorizedEvent())
                } else {
                    accountRepository.clearVisitorAccount()
                    procWhenFailed()
                }
                null
            }
            else -> error
        }
    }

    /**
     * Carries no data; its type alone signals the 401.
     */
    class UnauthorizedEvent
}
