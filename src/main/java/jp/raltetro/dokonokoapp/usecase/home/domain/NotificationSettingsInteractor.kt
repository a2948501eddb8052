/*
 * Passes notification settings reads and updates straight to UserConfigsRepository, handing the
 * caller's success and failure callbacks through unchanged, so results arrive only through those
 * callbacks.
 */
package jp.raltetro.dokonokoapp.usecase.home.domain

import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.NotificationFilter
import jp.raltetro.dokonokoapp.usecase.home.model.UserConfigsRepository

class NotificationSettingsInteractor {

    /**
     * Each interactor creates its own repository instance.
     */
    private val repository = UserConfigsRepository()

    // ユーザーconfigsを取得
    fun getNotificationConfigs(onSuccess: (filter: NotificationFilter) -> Unit,
                               onFailure: (error: RaltetroError?) -> Unit) {
        repository.getNotificationConfigs(onSuccess, onFailure)
    }

    // 通知の設定を更新
    fun postNotificationConfigs(favorite: Boolean?,
                                comment: Boolean?,
                                reply: Boolean?,
                                follow: Boolean?,
                                onSuccess: (response: NotificationFilter) -> Unit,
                                onFailure: (error: RaltetroError?) -> Unit) {
        // The four flags, nulls included, go to the repository as given; no checks happen here.
        repository.postNotificationConfigs(favorite, comment, reply, follow, onSuccess, onFailure)
    }
}
