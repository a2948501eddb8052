/*
 * Builds the Retrofit call for daily reports, sending the token through tokenForHeader and the
 * language as lang.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.DailyReportResponse
import jp.raltetro.dokonokoapp.model.locale.UserLocale
import retrofit2.Call
import retrofit2.Retrofit

/**
 * The language default is read from UserLocale.language when the instance is built.
 */
class GetDailyReportRequest(
        val token: String,
        val language: String = UserLocale.language
): BaseRequest<DailyReportResponse>() {

    override fun getCall(retrofit: Retrofit): Call<DailyReportResponse> {
       return retrofit.create(ShippoesService::class.java).getDailyReports(tokenForHeader(token), lang = language)
    }
}
