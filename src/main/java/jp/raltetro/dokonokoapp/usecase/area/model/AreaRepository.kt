/*
 * Fetches areas near a coordinate by first loading a public token, then sending a GetAreasRequest
 * through HttpClient, with results and errors passed back through the caller's callbacks.
 */
package jp.raltetro.dokonokoapp.usecase.area.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.GetAreasRequest
import jp.raltetro.dokonokoapp.model.Areas
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

class AreaRepository {

    fun getAreas(latitude: Double,
                 longitude: Double,
                 within: Int?,
                 onSuccess: (data: Areas) -> Unit,
                 onFailure: (error: RaltetroError) -> Unit) {
        // Every call, including the retry from the failure handler, loads the token again before
        // the request is built.
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                request = GetAreasRequest(account.token, latitude, longitude, within),
                onSuccess = onSuccess,
                onFailure = { error ->
                    // Retries after refreshing the token; any other error is reported
                    PublicTokenLoader.handleTokenError(error) { getAreas(latitude, longitude, within, onSuccess, onFailure) }
                        ?.let { onFailure(RaltetroError(it.statusCode)) }
                }
            )
        }
    }

}
