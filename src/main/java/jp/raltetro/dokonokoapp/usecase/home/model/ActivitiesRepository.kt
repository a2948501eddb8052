/*
 * Fetches recent activities by loading a public token and sending a GetActivitiesRequest with it
 * through HttpClient. On failure, the error goes to PublicTokenLoader.handleTokenError along with
 * a retry lambda. A non-null result from that handler becomes a RaltetroError built from its
 * statusCode.
 */
package jp.raltetro.dokonokoapp.usecase.home.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.GetActivitiesRequest
import jp.raltetro.dokonokoapp.api.model.response.ActivityResponse
import jp.raltetro.dokonokoapp.model.Activity
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

class ActivitiesRepository : UserActivitiesRepository<List<Activity>> {

    /**
     * 直近のアクティビティを取得します。
     *
     * @param page           ページ
     * @param lessThanId     IDでソートするための番号. (オプション)
     * @param perPage        一度に取得する上限数.
     * @param onSuccess      アクティビティのリストを取得したときに呼び出させる
     * @param onFailure      トークンの取得やネットワークエラーが発生したときに呼び出させる
     */
    override fun load(
            page: Long?,
            lessThanId: Long?,
            perPage: Int,
            onSuccess: (List<Activity>) -> Unit,
            onFailure: (RaltetroError) -> Unit
    ) {
        // The token is loaded again on every call, retries included, so each request carries the
        // token current at that moment.
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                    GetActivitiesRequest(account.token, page, lessThanId, perPage),
                    onSuccess = { response: List<ActivityResponse> -> onSuccess.invoke(response) },
                    onFailure = { error ->
                        PublicTokenLoader.handleTokenError(error) {
                            // Repeats the whole call with identical arguments and callbacks, so
                            // the caller still gets the final outcome; a null handler result means
                            // nothing is reported here.
                            load(page, lessThanId, perPage, onSuccess, onFailure)
                        }?.run { onFailure.invoke(RaltetroError(this.statusCode)) }
                    }
            )
        }
    }

}
