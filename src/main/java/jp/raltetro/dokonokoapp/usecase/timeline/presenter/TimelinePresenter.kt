/*
 * Presents the timeline. Posts load through TimelineIntaractor only when an account is signed in.
 * The list switches between grid and linear styles, and EventBus events trigger a load on login or
 * a pending reload on follow. Its view must be a TimelineFragment for the menu and login handlers,
 * which cast without a check.
 */
package jp.raltetro.dokonokoapp.usecase.timeline.presenter

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.account.model.AccountRepository
import jp.raltetro.dokonokoapp.model.local.FollowEvent
import jp.raltetro.dokonokoapp.post.presenter.PostsListPresenter
import jp.raltetro.dokonokoapp.usecase.timeline.domain.TimelineIntaractor
import jp.raltetro.dokonokoapp.usecase.timeline.view.TimelineFragment
import org.greenrobot.eventbus.Subscribe

class TimelinePresenter : PostsListPresenter() {

    companion object {
        val LIST_STYLE_GRID = 0
        var LIST_STYLE_LINEAR = 1
            private set
    }

    private val accountRepository: AccountRepository

    private var _listStyle: Int

    val listStyle: Int
        get() = _listStyle

    init {
        interactor = TimelineIntaractor()
        // After a successful load, the description shows only if the list is still empty; failures
        // change nothing here.
        loadingMonitor = { succeed ->
            if (succeed) {
                (view as? TimelineFragment)?.let { it.showDescription(it.hasPosts().not(), R.string.timeline_description) }
            }
        }
        accountRepository = RaltetroApp.accountRepository
        _listStyle = LIST_STYLE_GRID
    }

    /**
     * Loading is blocked while no account is signed in.
     */
    override fun canLoad() = hasSignIn()

    fun hasSignIn() = accountRepository.isSignIn

    fun viewTypeMenuPressed() {
        // The style is toggled before the fragment refreshes its menu and layout.
        toggleListStyle()
        val fragment = view as TimelineFragment
        fragment.updateMenu()
        fragment.updateLayout()
    }

    @Subscribe
    fun onEventMainThread(event: AccountInteractor.LoginEvent) {
        val fragment = view as TimelineFragment
        fragment.removeAccountEntranceView()
        fragment.showIndicatorInView(true)
        // The indicator is hidden in the load's completion callback.
        loadPosts {
            fragment.showIndicatorInView(false)
        }
    }

    @Subscribe
    fun onEventMainThread(event: FollowEvent) {
        // Only flags a reload; no request is made here.
        shouldReload = true
    }

    private fun toggleListStyle() {
        // For example, 0 (grid) becomes 1 (linear), and 1 returns to 0.
        _listStyle = if (_listStyle == LIST_STYLE_GRID) LIST_STYLE_LINEAR else LIST_STYLE_GRID
    }
}
