/*
 * Prepares a paged call for the activity list of followed books. page and lessThanId may be null
 * and are passed through unchanged, while perPage is always given; the reply is parsed as a list.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.ActivityResponse

import retrofit2.Call
import retrofit2.Retrofit

/**
 * ドコノコAPI: フォローしている本のアクティビティリスト一覧の取得
 */
class GetActivitiesRequest(val token: String,
                           val page: Long?,
                           val lessThanId: Long?,
                           val perPage: Int) : BaseRequest<List<ActivityResponse>>() {

    override fun getCall(retrofit: Retrofit): Call<List<ActivityResponse>> {
        return retrofit.create(ShippoesService::class.java)
                .getActivities(tokenForHeader(token), page = page, lessThanId = lessThanId, perPage = perPage)
    }
}
