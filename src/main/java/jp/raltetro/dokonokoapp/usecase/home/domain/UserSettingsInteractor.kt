/*
 * Groups account actions for user settings: logout delegates to AccountInteractor, and
 * deleteAccount asks ServerUser to delete the signed-in user by id.
 */
package jp.raltetro.dokonokoapp.usecase.home.domain

import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.user.model.ServerUser

class UserSettingsInteractor {

    private val accountInteractor = AccountInteractor
    private val userRepository = ServerUser()

    fun logout() {
        accountInteractor.logout()
    }

    fun deleteAccount(
            onSuccess: () -> Unit,
            onFailure: (RaltetroError) -> Unit
    ) {
        // Requires a signed-in account, because the `!!` on userAccount throws when it is null.
        userRepository.deleteUser(accountInteractor.userAccount!!.user.id, onSuccess, onFailure)
    }
}
