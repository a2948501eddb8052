/*
 * Prepares one page of the users in a block relation with the caller. Unlike the activity request,
 * both page and perPage are required, and the reply is a list.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.BlockResponse

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: ブロックしている・されているユーザーの一覧の取得
 */
class GetBlocksRequest(val token: String,
                       val page: Long,
                       val perPage: Int) : BaseRequest<List<BlockResponse>>() {

    override fun getCall(retrofit: Retrofit): Call<List<BlockResponse>> {
        return retrofit.create(ShippoesService::class.java)
                .getBlockList(tokenForHeader(token), page = page, perPage = perPage)
    }
}
