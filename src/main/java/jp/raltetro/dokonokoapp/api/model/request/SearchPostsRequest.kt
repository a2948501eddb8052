/*
 * Builds the call that searches posts near a location. Results are paged by a page number, by
 * lessThanId, or by both, and both of these are nullable.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.PostResponse
import retrofit2.Call
import retrofit2.Retrofit

/**
 * page and lessThanId are both forwarded as given, even when null. This class does not require
 * that exactly one of them is set, so callers decide which paging style they use.
 */
class SearchPostsRequest (
        val token: String,
        val page: Long?,
        val lessThanId: Long?,
        val perPage: Int,
        val latitude: Double,
        val longitude: Double,
        val within: Int
) : BaseRequest<List<PostResponse>>() {

    override fun getCall(retrofit: Retrofit): Call<List<PostResponse>> {
        return retrofit.create(ShippoesService::class.java).searchPosts(
                tokenForHeader(token),
                page = page,
                lessThanId = lessThanId,
                perPage = perPage,
                latitude = latitude,
                longitude = longitude,
                within = within
        )
    }

}
