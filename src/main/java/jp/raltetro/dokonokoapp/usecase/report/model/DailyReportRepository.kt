/*
 * Fetches the daily report with a public token. loadDailyReport gets an account token, sends a
 * GetDailyReportRequest through HttpClient and hands the report to onSuccess.
 */
package jp.raltetro.dokonokoapp.usecase.report.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.GetDailyReportRequest
import jp.raltetro.dokonokoapp.model.DailyReport
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

class DailyReportRepository {
    fun loadDailyReport(onSuccess: (dailyReport: DailyReport) -> Unit, onFailure: (raltetroError: RaltetroError) -> Unit) {
        PublicTokenLoader.loadToken { account ->
            val request = GetDailyReportRequest(
                    token = account.token
            )
            HttpClient.send(
                    request = request,
                    onSuccess = { onSuccess(it) },
                    onFailure = {error ->
                        val raltetroError = PublicTokenLoader.handleTokenError(error = error) {// トークンエラー時の再試行
                            // A retry repeats the whole load, fetching the token again, with the
                            // same callbacks.
                            loadDailyReport(onSuccess, onFailure) }

                        if (raltetroError != null) {
                            // onFailure runs only for a non-null error, and receives a new
                            // RaltetroError carrying just its status code.
                            onFailure(RaltetroError(raltetroError.statusCode))
                        }
                    })
        }
    }
}
