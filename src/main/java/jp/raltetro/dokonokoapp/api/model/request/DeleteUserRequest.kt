/*
 * Prepares the call that deletes the user with userId, with the token passed through
 * tokenForHeader; the reply is kept as an unparsed ResponseBody.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: ユーザーの削除
 */
class DeleteUserRequest(val token: String,
                        val userId: Long) : BaseRequest<ResponseBody>() {
    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        return retrofit.create(ShippoesService::class.java)
                .deleteUser(tokenForHeader(token), userId = userId)
    }
}
