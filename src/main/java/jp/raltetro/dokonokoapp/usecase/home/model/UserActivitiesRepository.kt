package jp.raltetro.dokonokoapp.usecase.home.model

import jp.raltetro.dokonokoapp.model.RaltetroError

/**
 * ユーザの直近のアクティビティの取得の振る舞いを表現するインターフェース
 */
interface UserActivitiesRepository<T> {

    /**
     * ユーザの直近のアクティビティを取得します。
     *
     * @param page           ページ
     * @param lessThanId     IDでソートするための番号. (オプション)
     * @param perPage        一度に取得する上限数.
     * @param onSuccess      結果を取得したときに呼び出させる
     * @param onFailure      トークンの取得やネットワークエラーが発生したときに呼び出させる
     */
    fun load(
            page: Long?, lessThanId: Long?, perPage: Int,
            onSuccess: (T) -> Unit, onFailure: (RaltetroError) -> Unit
    )

}
