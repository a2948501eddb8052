/*
 * Requests an access token with the OAuth 2.0 password grant. getCall builds the query text with
 * makeParams and hands the whole string to the service's createToken. The defaults ask for a token
 * response, the out-of-band redirect URI and the public scope.
 */
package jp.raltetro.dokonokoapp.api.model.request

import java.net.URLEncoder

import jp.raltetro.dokonokoapp.api.model.response.AccessTokenResponse

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: アクセストークンの作成
 */
class CreateTokenRequest(val clientId: String,
                         val email: String,
                         val password: String,
                         val responseType: String = "token",
                         val redirectUri: String = "urn:ietf:wg:oauth:2.0:oob",
                         val scope: String = "public",
                         val grantType: String = "password") : BaseRequest<AccessTokenResponse>() {

    override fun getCall(retrofit: Retrofit): Call<AccessTokenResponse> {
        val queryParams = makeParams()
        return retrofit.create(ShippoesService::class.java).createToken(query = queryParams)
    }

    /**
     * クエリパラメータを生成し文字列として返す
     */
    private fun makeParams() : String {
        // Each value is form-encoded as UTF-8, so the email "a b@c" becomes "a+b%40c". Pairs are
        // joined by "&", with none after the last pair.
        var str = "response_type=${URLEncoder.encode(responseType, "UTF-8")}" + "&"
        str += "client_id=${URLEncoder.encode(clientId, "UTF-8")}" + "&"
        str += "redirect_uri=${URLEncoder.encode(redirectUri, "UTF-8")}" + "&"
        str += "scope=${URLEncoder.encode(scope, "UTF-8")}" + "&"
        str += "grant_type=${URLEncoder.encode(grantType, "UTF-8")}" + "&"
        str += "username=${URLEncoder.encode(email, "UTF-8")}" + "&"
        str += "password=${URLEncoder.encode(password, "UTF-8")}"
        return str
    }
}
