/*
 * Signs a user in by one of two paths, each starting only after PublicTokenLoader.loadToken calls
 * back, then sending requests through HttpClient. Mail sign-in chains three requests: issue an
 * access token from the client ID, email and password; look up that token's info to get the
 * resource owner's user ID; then fetch that user with the same token. Facebook sign-in sends one
 * authorization request whose claim comes from facebookState, then fetches the user with the
 * returned ID and token. Each request is sent only from the previous one's success callback, so
 * the steps run strictly in order. The first failure ends the chain with a RaltetroError built
 * from that response's status code.
 */
package jp.raltetro.dokonokoapp.account.domain

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.Constants
import jp.raltetro.dokonokoapp.api.model.request.AuthorizeRequest
import jp.raltetro.dokonokoapp.api.model.request.CreateTokenRequest
import jp.raltetro.dokonokoapp.api.model.request.GetTokenInfoRequest
import jp.raltetro.dokonokoapp.api.model.request.GetUserRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractive
import jp.raltetro.dokonokoapp.module.net.HttpClient

/**
 * ログインインタラクター
 */
internal object SignInInteractor {

    /**
     * メールアドレスでログインを行う
     */
    fun signinWithMail(email: String, password: String,
                       onSuccess: (user: User, token: String) -> Unit,
                       onFailure: (error: RaltetroError) -> Unit) {

        // 公開トークンを取得
        PublicTokenLoader.loadToken({

            // トークン発行リクエストを生成
            val accessTokenRequest = CreateTokenRequest(Constants.clientId(), email, password)

            // トークン発行
            HttpClient.send(accessTokenRequest, onSuccess = { accessTokenResponse ->

                // アクセストークンの情報を取得する
                val token = accessTokenResponse.accessToken
                val tokenInfoRequest = GetTokenInfoRequest(token)
                HttpClient.send(tokenInfoRequest, onSuccess = { tokenInfoResponse ->

                    // ユーザー情報を取得
                    val userId = tokenInfoResponse.resourceOwnerId
                    HttpClient.send(GetUserRequest(userId, token), onSuccess = { user ->
                        onSuccess(user, token)
                    }, onFailure = { onFailure(RaltetroError(it.statusCode)) })
                }, onFailure = { onFailure(RaltetroError(it.statusCode)) })
            }, onFailure = { onFailure(RaltetroError(it.statusCode)) })
        })
    }

    /**
     * Facebookログインする
     */
    fun signinWithFacebook(accessToken: FacebookInteractive.TokenInfo,
                           onSuccess: (user: User, token: String) -> Unit,
                           onFailure: (error: RaltetroError) -> Unit) {

        // 公開トークンを取得
        PublicTokenLoader.loadToken({

            // 認可リクエストを生成
            val authorizationRequest = AuthorizeRequest(Constants.clientId(), claim = facebookState(accessToken))

            // 認可リクエスト送信
            HttpClient.send(authorizationRequest, onSuccess = { authorizationResponse ->

                // ユーザーIDとトークンを取得
                val userId = authorizationResponse.resourceOwnerId
                val publishToken = authorizationResponse.token

                // プロフィール取得
                HttpClient.send(GetUserRequest(userId, publishToken), onSuccess = { user ->
                    onSuccess(user, publishToken)
                }, onFailure = { onFailure(RaltetroError(it.statusCode)) })
            }, onFailure = { onFailure(RaltetroError(it.statusCode)) })
        })
    }

    /**
     * Facebookログインの文字列作成
     */
    internal fun facebookState(accessToken: FacebookInteractive.TokenInfo) : String {
        // Joins the fixed "facebook" label, the Facebook user ID and the Facebook token, separated
        // by colons, into the claim sent by signinWithFacebook. For example, userId "123" with
        // token "abc" yields "facebook:123:abc". Both values are inserted as they are, without
        // escaping.
        return "facebook:${accessToken.userId}:${accessToken.token}"
    }
}
