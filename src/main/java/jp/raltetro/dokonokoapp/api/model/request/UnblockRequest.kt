/*
 * Builds the call that removes a block, identified by blockId. The token goes through
 * tokenForHeader, and the result is returned as a raw ResponseBody.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class UnblockRequest(
        val token: String,
        val blockId: Long
) : BaseRequest<ResponseBody>() {

    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        return retrofit.create(ShippoesService::class.java).unblockUser(
                tokenForHeader(token),
                blockId = blockId
        )
    }

}
