/*
 * Forwards profile and email edits to the ServerUser repository with the caller's callbacks. Only
 * a successful profile edit also broadcasts a UserEvent on the default EventBus.
 */
package jp.raltetro.dokonokoapp.user.domain

import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.local.UserEvent
import jp.raltetro.dokonokoapp.user.model.EditingUser
import jp.raltetro.dokonokoapp.user.model.ServerUser
import org.greenrobot.eventbus.EventBus

class UserEditInteractor {

    private val serverRepository = ServerUser()

    fun editUser(user: EditingUser, onSuccess: () -> Unit,
                 onFailure: (RaltetroError) -> Unit) {
        // userId must be set, because !! throws before any request is made when it is null.
        // onSuccess runs before the EDIT event is posted.
        serverRepository.editUser(user.userId!!, user.transformToParams(), {
            onSuccess()
            EventBus.getDefault().post(UserEvent(UserEvent.Action.EDIT))
        }, onFailure)
    }

    fun editEmail(userId: Long, email: String, onSuccess: () -> Unit,
                 onFailure: (RaltetroError) -> Unit) {
        serverRepository.editUserEmail(userId, email, onSuccess, onFailure)
    }
}
