/*
 * Prepares the call that registers a user. Name, email, password and visitor ID are sent as one
 * map, and the existing token is passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.UserResponse

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: ユーザーの作成
 */
class CreateUserRequest(val name: String,
                        val visitorId: String,
                        val email: String,
                        val password: String,
                        val token: String) : BaseRequest<UserResponse>() {

    override fun getCall(retrofit: Retrofit): Call<UserResponse> {
        // The map keys are the server's field names, so visitorId is sent under visitor_id.
        return retrofit.create(ShippoesService::class.java)
                .createUser(tokenForHeader(token),
                        params = mapOf("visitor_id" to visitorId,
                                "name" to name,
                                "email" to email,
                                "password" to password))
    }
}
