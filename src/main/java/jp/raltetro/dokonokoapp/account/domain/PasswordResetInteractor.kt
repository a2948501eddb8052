/*
 * Both operations use two requests: first a SessionsRequest for the client id that names the
 * method and path of the follow-up call, then that call itself carrying the token from the session
 * response. A failure at either step reaches onFailure as a RaltetroError built from its status
 * code.
 */
package jp.raltetro.dokonokoapp.account.domain

import jp.raltetro.dokonokoapp.api.model.Constants
import jp.raltetro.dokonokoapp.api.model.request.ChangePasswordRequest
import jp.raltetro.dokonokoapp.api.model.request.ResetPasswordRequest
import jp.raltetro.dokonokoapp.api.model.request.SessionsRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

object PasswordResetInteractor {
    fun resetPassword(email: String, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        // The reset request is sent only from the session's success callback, so it never goes out
        // without a token.
        HttpClient.send(
                SessionsRequest(Constants.clientId(), "post", "/api/v1/password_resets"),
                onSuccess = { res ->
                    HttpClient.send(
                            ResetPasswordRequest(res.token, email),
                            onSuccess = { onSuccess() },
                            onFailure = { onFailure(RaltetroError(it.statusCode)) })
                },
                onFailure = { onFailure(RaltetroError(it.statusCode)) })
    }

    fun changePassword(renewToken: String, password: String, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        // renewToken is used twice: in the path the session is opened for and in the change
        // request itself.
        HttpClient.send(
                SessionsRequest(Constants.clientId(), "put", "/api/v1/password_resets/${renewToken}"),
                onSuccess = { res ->
                    HttpClient.send(
                            ChangePasswordRequest(res.token, renewToken, password),
                            onSuccess = { onSuccess() },
                            onFailure = { onFailure(RaltetroError(it.statusCode)) })
                },
                onFailure = { onFailure(RaltetroError(it.statusCode)) })
    }
}
