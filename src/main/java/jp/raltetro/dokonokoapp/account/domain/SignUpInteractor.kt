/*
 * Signs a user up by first getting a visitor session, then chaining HTTP requests inside success
 * callbacks so that each one starts only after the one before it succeeds. Both sign-up paths
 * first update the visitor's user record with the current locale language, then create or link the
 * account. Any failure ends the chain and is reported once through onFailure as a RaltetroError
 * holding the HTTP status code. Results arrive only through the callbacks.
 */
package jp.raltetro.dokonokoapp.account.domain

import jp.raltetro.dokonokoapp.account.model.VisitorAccountData
import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.Constants
import jp.raltetro.dokonokoapp.api.model.request.AuthorizeRequest
import jp.raltetro.dokonokoapp.api.model.request.CreateUserRequest
import jp.raltetro.dokonokoapp.api.model.request.ModifyUserRequest
import jp.raltetro.dokonokoapp.api.model.request.UserAuthorizedRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.locale.UserLocale
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractive
import jp.raltetro.dokonokoapp.module.net.HttpClient
import jp.raltetro.dokonokoapp.user.model.EditingUser

object SignUpInteractor {

	fun signupWithEmail(
			name: String,
			email: String,
			password: String,
			onSuccess: (user: User, token: String) -> Unit,
			onFailure: (RaltetroError) -> Unit
	) {
		// The loaded value must be VisitorAccountData, because its token, userId and visitorId
		// feed every request that follows.
		PublicTokenLoader.loadToken { visitor ->
			if (visitor !is VisitorAccountData) {
				// Uses -1 when there is no visitor data, since no HTTP request has been made and
				// so there is no status code.
				onFailure(RaltetroError(-1))
				return@loadToken
			}
			// ユーザー更新
			HttpClient.send(
					request = ModifyUserRequest(
							token = visitor.token,
							userId = visitor.userId,
							params = EditingUser().apply {
								userId = visitor.userId
								language = UserLocale.language
							}.transformToParams()
					),
					onSuccess = {
						// ユーザー作成
						HttpClient.send(
								request = CreateUserRequest(
										name = name,
										visitorId = visitor.visitorId,
										email = email,
										password = password,
										token = visitor.token
								),
								onSuccess = { response -> onSuccess(response, visitor.token) },
								onFailure = { error -> onFailure(RaltetroError(error.statusCode))}
						)
					},
					onFailure = { error -> onFailure(RaltetroError(error.statusCode)) }
			)
		}
	}

	fun signupWithFacebook(
			accessToken: FacebookInteractive.TokenInfo,
			onSuccess: (user: User, token: String) -> Unit,
			onFailure: (RaltetroError) -> Unit
	) {
		// Builds the claim once for UserAuthorizedRequest; AuthorizeRequest below rebuilds it from
		// the same token, so both get the same string.
		val facebookState = facebookState(accessToken)
		PublicTokenLoader.loadToken { visitor ->
			if (visitor !is VisitorAccountData) {
				onFailure(RaltetroError(-1))
				return@loadToken
			}
			// Runs three steps: modify the user, link the Facebook claim to the visitor, then
			// authorize with the client id. onSuccess gets the user from the second step and the
			// visitor token.
			HttpClient.send(
					ModifyUserRequest(
							token = visitor.token,
							userId = visitor.userId,
							params = EditingUser().apply {
								userId = visitor.userId
								language = UserLocale.language
							}.transformToParams()
					),
					onSuccess = {
						HttpClient.send(
								request = UserAuthorizedRequest(
										token = visitor.token,
										visitorId = visitor.visitorId,
										claim = facebookState
								),
								onSuccess = { user ->
									HttpClient.send(AuthorizeRequest(
											clientId = Constants.clientId(),
											claim = facebookState(accessToken)
									),
											onSuccess = {
												onSuccess(user, visitor.token)
											},
											onFailure = { error -> onFailure(RaltetroError(error.statusCode)) }
									)
								},
								onFailure = { error -> onFailure(RaltetroError(error.statusCode)) }
						)
					},
					onFailure = { error -> onFailure(RaltetroError(error.statusCode)) }
			)
		}
	}

	/**
	 * Joins the parts with colons, so userId 42 and token abc give "facebook:42:abc".
	 */
	private fun facebookState(token: FacebookInteractive.TokenInfo): String {
		return "facebook:${token.userId}:${token.token}"
	}

}
