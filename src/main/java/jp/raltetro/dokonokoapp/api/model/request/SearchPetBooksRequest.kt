/*
 * Builds a paged search for pet books around a location. latitude and longitude give the centre
 * and within limits the search area; all three go with page and perPage to
 * ShippoesService.searchPetBooks.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import retrofit2.Call
import retrofit2.Retrofit

class SearchPetBooksRequest (
        val token: String,
        val latitude: Double,
        val longitude: Double,
        val within: Int,
        val page: Long,
        val perPage: Int
) : BaseRequest<List<BookResponse>>() {

    /**
     * No value is checked or clamped before it is passed on, so any range limits must come from
     * the caller or the service.
     */
    override fun getCall(retrofit: Retrofit): Call<List<BookResponse>> {
        return retrofit.create(ShippoesService::class.java).searchPetBooks(
                tokenForHeader(token),
                latitude = latitude,
                longitude = longitude,
                within = within,
                page = page,
                perPage = perPage
        )
    }

}
