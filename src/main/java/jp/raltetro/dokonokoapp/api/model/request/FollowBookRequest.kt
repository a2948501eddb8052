/*
 * Prepares the call that follows several books at once. All IDs go in one map under the key "ids",
 * and the token is passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: 本のフォロー
 */
class FollowBookRequest(val token: String,
                        val bookIds: Array<Long>) : BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        return retrofit.create(ShippoesService::class.java)
                .followBook(tokenForHeader(token), params = mapOf("ids" to bookIds))
    }
}
