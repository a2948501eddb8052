/*
 * Manages the signed-in account: sign-in, sign-up as a fallback, logout, and the follow-up syncing
 * of user language, blocked users and the push messaging token. Every successful sign-in or
 * sign-up goes through completeSignin. It stores the account first, so the later steps see
 * hasSignin as true, and then posts LoginEvent. The singleton registers itself with the default
 * EventBus on first access and reacts to app-foreground and token-refresh events. Account data
 * lives in the account repository and RaltetroPref; the only local state is the flag that keeps
 * one token upload in flight.
 */
package jp.raltetro.dokonokoapp.account.domain

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.account.model.AccountRepository
import jp.raltetro.dokonokoapp.account.model.UserAccountData
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Block
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.locale.UserLocale
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractive
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractiveObject
import jp.raltetro.dokonokoapp.module.fcm.InstanceIdService
import jp.raltetro.dokonokoapp.usecase.home.domain.BlockListInteractor
import jp.raltetro.dokonokoapp.user.model.ServerUser

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

object AccountInteractor {
    interface LoginContext

    data class MailContext(
        val name: String?,
        val email: String,
        val password: String
    ) : LoginContext

    data class FacebookContext(
        val token: FacebookInteractive.TokenInfo
    ) : LoginContext

    class LoginEvent

    class BlockingUserUpdatesEvent

    /**
     * True while a registration-token upload is pending, so a second token arriving meanwhile is
     * dropped rather than sent in parallel.
     */
    private var isSendingToken = false
    private val accountRepository: AccountRepository
    private val userRepository: ServerUser

    /**
     * Runs when the object is first touched, so the EventBus subscriptions below only start after
     * some code has used AccountInteractor.
     */
    init {
        EventBus.getDefault().register(this)
        accountRepository = RaltetroApp.accountRepository
        userRepository = ServerUser()
    }

    val hasSignin: Boolean get() =
        accountRepository.userAccount != null
    val userAccount: UserAccountData? get() =
        accountRepository.userAccount

    /**
     * Tries sign-in first and registers only when sign-in fails, discarding that sign-in error.
     * Registration failures go to onFailure.
     */
    fun signup(context: LoginContext, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        signin(context, { onSuccess() }, {
            when (context) {
                is MailContext -> {
                    // A MailContext with a null name throws here, so callers must supply a name
                    // when sign-up may be needed.
                    SignUpInteractor.signupWithEmail(context.name!!, context.email, context.password, { user, idToken ->
                        completeSignin(user, idToken)
                        onSuccess()
                    }, onFailure)
                }
                is FacebookContext -> {
                    SignUpInteractor.signupWithFacebook(context.token, { user, idToken ->
                        completeSignin(user, idToken)
                        onSuccess()
                    }, onFailure)
                }
                else -> throw IllegalStateException("undefined login context.")
            }
        })
    }

    /**
     * Any LoginContext other than MailContext or FacebookContext throws instead of calling
     * onFailure.
     */
    fun signin(context: LoginContext, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        when (context) {
            is MailContext -> {
                SignInInteractor.signinWithMail(context.email, context.password, { user, token ->
                    completeSignin(user, token)
                    onSuccess()
                }, onFailure)
            }
            is FacebookContext -> {
                SignInInteractor.signinWithFacebook(context.token, { user, token ->
                    completeSignin(user, token)
                    onSuccess()
                }, onFailure)
            }
            else -> throw IllegalStateException("undefined login context.")
        }
    }

    // アカウントが本を保持しているかを返す。
    fun hasBooks(callback: (Boolean, RaltetroError?) -> Unit) {
        // A signed-out user gets false with a null error.
        if (!hasSignin) {
            callback(false, null)
            return
        }

        val bookRepository = ServerBook()
        bookRepository.loadUserBooks(userAccount!!.user.id, { books ->
            callback(books.isNotEmpty(), null)
        }, {
            // A load failure also yields false, so callers must check the error before treating
            // false as "no books".
            callback(false, it)
        })
    }

    /**
     * Compares only the sets of blocked user ids. Stored ids {3, 5} against incoming blocks for
     * users 5 and 3 count as equal, so nothing is written and no event is posted. A real change
     * replaces the stored list wholesale.
     */
    fun updateBlockingUsers (blocks: List<Block>) {
        val blockingList = accountRepository.blockingUserList
        val blockingUserIds = blockingList.map { it.userId }.toSet()
        val updatedBlockingUserIds = blocks.map { it.user.id }.toSet()
        val result = !(blockingUserIds == updatedBlockingUserIds)
        if (result) {
            accountRepository.clearBlockingUserList()
            accountRepository.updateBlockingUserList(blocks)
            EventBus.getDefault().post(BlockingUserUpdatesEvent())
        }
    }

    fun requestUpdatingMessagingToken() {
        if (hasSignin && accountRepository.messagingToken == null) {
            RaltetroApp.requestMessagingToken()
        }
    }

    /**
     * Only FOREGROUND is acted on; every other event kind is ignored.
     */
    @Subscribe
    fun onEventMainThread(event: RaltetroApp.AppEvent) {
        when (event.kind) {
            RaltetroApp.AppEvent.Kind.FOREGROUND -> {
                updateUserLanguage()
                updateBlockingUsers()
            }
            else -> {}
        }
    }

    @Subscribe
    fun onEventMainThread(event: InstanceIdService.TokenEvent) {
        updateMessagingToken(event.token)
    }

    fun logout() {
        clearAccounts()
        FacebookInteractiveObject.logoutFacebook()
    }

    /**
     * The account must be stored before the language, block and token steps, because each of them
     * checks the sign-in state.
     */
    internal fun completeSignin(user: User, token: String) {
        storeUserAccount(user, token)
        updateUserLanguage()
        updateBlockingUsers()
        requestUpdatingMessagingToken()
        EventBus.getDefault().post(LoginEvent())
    }

    private fun storeUserAccount (user: User, publicToken: String) {
        accountRepository.storeUserAccount(user, publicToken)
    }

    private fun clearAccounts () {
        accountRepository.isAgreedWithTerms = false
        accountRepository.clearVisitorAccount()
        accountRepository.clearUserAccount()
        RaltetroPref.detectedMissings = listOf()
        // Passing an empty list clears the blocks, but it posts BlockingUserUpdatesEvent only if
        // some users were blocked before.
        updateBlockingUsers(listOf())
        resetMessagingToken()
    }

    /**
     * lastLanguage is saved only after the server accepts the edit. A failed edit is therefore
     * retried on the next foreground event or sign-in.
     */
    private fun updateUserLanguage () {
        if (accountRepository.isSignIn) {
            val currentLanguage = UserLocale.language
            val lastLanguage = RaltetroPref.lastLanguage
            if (lastLanguage != currentLanguage) {
                val userId = accountRepository.userAccount?.user?.id
                userId?.let {
                    userRepository.editUserLanguage(it, currentLanguage, {
                        RaltetroPref.lastLanguage = currentLanguage
                    }, {})
                }
            }
        }
    }

    private fun updateBlockingUsers() {
        if (hasSignin) {
            // Requests the first page of the block list; the success and failure results are not
            // used here.
            BlockListInteractor().loadBlockList(1, { _, _ ->}, {})
        }
    }

    /**
     * An unchanged token does nothing. A null or blank token, or a signed-out user, clears the
     * stored token instead of uploading it.
     */
    private fun updateMessagingToken(token: String?) {
        val regToken = accountRepository.messagingToken
        if (regToken != token) {
            if (token.isNullOrBlank() || !hasSignin)
                accountRepository.messagingToken = null // 旧トークンは殺す
            else {
                sendMessageToken(token)
            }
        }
    }

    /**
     * The token is stored only after the upload succeeds. On failure it stays null, so
     * requestUpdatingMessagingToken will ask for a token again.
     */
    private fun sendMessageToken (token: String) {
        if (!isSendingToken) {
            isSendingToken = true
            RegistrationTokenInteractor.sendRegistrationToken(token, {
                accountRepository.messagingToken = token
                isSendingToken = false
            }, {
                accountRepository.messagingToken = null
                isSendingToken = false
            })
        }
    }

    private fun resetMessagingToken() {
        RaltetroApp.resetMessagingToken()
    }
}
