/*
 * Loads one user and their books through UserInteractor, pushes them to the attached activity, and
 * handles block, unblock and book taps. The activity is attached in viewCreated and viewStarted
 * and detached in viewStopped, so all view calls are null-safe, and a user loaded while detached
 * is shown again at the next start. EventBus registration in viewCreated must be matched by
 * viewDisposed. Local change events only set shouldReload, and the reload itself runs at the next
 * viewStarted.
 */
package jp.raltetro.dokonokoapp.user.presenter

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.local.BookEvent
import jp.raltetro.dokonokoapp.model.local.LocalEvent
import jp.raltetro.dokonokoapp.model.local.UserEvent
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.home.domain.BlockListInteractor
import jp.raltetro.dokonokoapp.user.domain.UserInteractor
import jp.raltetro.dokonokoapp.user.view.UserActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class UserPresenter(val userId: Long) : PresenterLifecycle<UserActivity>, UserHeaderPresenter {
    private val interactor = UserInteractor()
    private val strings = Resource

    private var user: User? = null
    private var books: List<Book>? = null

    private var shouldReload = false
    /**
     * Recomputed on every read from the account's block list, so it follows block list changes
     * without being stored.
     */
    val hasBlocked get() = RaltetroApp.accountRepository.blockingUserList.any { it.userId == userId }

    private var view: UserActivity? = null

    private var isLoading = false
    /**
     * Callbacks of callers waiting on the running load; they are drained and each is run once when
     * that load ends.
     */
    private val loadCallbacks = mutableListOf<(success: Boolean) -> Unit>()

    override fun viewCreated(v: UserActivity) {
        view = v
        loadUser()
        EventBus.getDefault().register(this)
    }

    override fun viewStarted(v: UserActivity) {
        view = v
        // Replays the last loaded user, since a load that finished while the view was detached
        // only set the fields.
        user?.let {
            view?.updateUser(it)
            view?.setBlocked(hasBlocked)
        }
        if (shouldReload) {
            loadUser()
            shouldReload = false
        }
        // A load still running from before the stop gets its progress indicator back; postProc
        // hides it.
        if (isLoading) view?.showProgress(true)
    }

    override fun viewResumed() {}
    override fun viewPaused() {}

    override fun viewStopped() {
        view = null
    }

    fun viewDisposed() {
        EventBus
                .getDefault()
                .unregister(this)
    }

    @Subscribe
    fun onEventMainThread(event: LocalEvent) {
        user?.let {
            // A changing update requests a reload; an event that changes nothing keeps any reload
            // requested before.
            if (it.update(event)) shouldReload = true
        }

        // Book and user events request a reload even before any user has loaded.
        if (event is BookEvent || event is UserEvent) shouldReload = true
    }

    @Subscribe
    fun onEventMainThread(event: AccountInteractor.BlockingUserUpdatesEvent) {
        // Block list changes switch the menu between block and unblock and refresh the blocked
        // state.
        view?.let {
            it.updateMenu()
            it.setBlocked(hasBlocked)
        }
    }

    override fun onAvatarPressed() {

    }

    override fun onNamePressed() {

    }

    override fun onPlacePressed() {

    }

    override fun onFollowingBooksPressed() {
        view?.showFollowingBooks(userId)
    }

    fun onCreateMenu(menu: Menu): Boolean {
        val account = RaltetroApp.accountRepository
        // Returning false shows no menu, so signed-out users and the user's own profile get no
        // block action.
        if (!account.isSignIn) return false

        if (userId == account.userAccount?.user?.id) return false

        // Only one of block or unblock is offered, chosen from the current block list.
        if (hasBlocked)
            menu.add(0, R.id.unblock_user, 0, R.string.user_menu_unblock)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        else
            menu.add(0, R.id.block_user, 0, R.string.user_menu_block)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    fun onRefresh() {
        loadUser {
            view?.refreshDidEnd()
        }
    }

    fun onBookPressed(index: Int) {
        // Taps made before the books have loaded do nothing.
        val book = books?.get(index) ?: return
        view?.let {
            it.startActivity(Intent(it, BookActivity::class.java)
                    .putExtra(BookActivity.EXTRA_BOOK_ID, book.id)
                    .putExtra(BookActivity.EXTRA_BOOK_TYPE, book.type))
        }
    }

    fun onBlockMenu() {
        user?.let {
            view?.showProgress(true)
            // Both callbacks only hide the progress indicator; the menu and blocked state are
            // updated by the BlockingUserUpdatesEvent handler.
            BlockListInteractor().block(it.id, {
                view?.showProgress(false)
            }, {
                view?.showProgress(false)
            })
        }
    }

    fun onUnblockMenu() {
        // Unblocking takes the id of the block list entry, not the user id; with no entry for this
        // user nothing happens.
        val entry = RaltetroApp.accountRepository.blockingUserList.firstOrNull { it.userId == userId } ?: return
        view?.showProgress(true)
        BlockListInteractor().unblock(entry.id, {
            view?.showProgress(false)
        }, {
            view?.showProgress(false)
        })
    }

    private fun loadUser(callback: ((success: Boolean) -> Unit)? = null) {
        // Only one load runs at a time; a call made while loading joins the running load and its
        // callback runs when that load ends.
        callback?.let { loadCallbacks.add(it) }
        if (!isLoading) {
            isLoading = true
            // The callbacks are copied before the list is cleared, so a callback that starts a new
            // load adds to a fresh list instead of the one being iterated.
            val postProc = { success: Boolean ->
                isLoading = false
                val callbacks = loadCallbacks.toList()
                loadCallbacks.clear()
                callbacks.forEach { it(success) }
                view?.showProgress(false)
            }

            interactor.loadUserData(userId, onSuccess = { user, books ->
                this.user = user
                this.books = books.sortedBy { it.id }
                view?.let {
                    it.setUser(user)
                    // The !! cannot fail because books was assigned just above.
                    it.setBooks(this.books!!)
                    it.setBlocked(hasBlocked)
                    it.update()
                }
                postProc(true)
            }, onFailure = {
                postProc(false)
            })
        }
    }
}
