/*
 * Drives a paged list of users shown by a UsersListActivity, currently only the followers of one
 * book. The view reference is set on create and start and cleared on stop, so async results
 * arriving after stop are dropped. Starting and refreshing load page 1, and scrolling further
 * loads page + 1. The isLoading flag blocks overlapping requests, and page advances only once a
 * load succeeds. Page 1 results replace the list, later pages are appended, and an empty batch
 * tells the view the list has ended.
 */
package jp.raltetro.dokonokoapp.user.presenter

import android.content.Intent

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.presenter.AdditionalLoadablePresenter
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.user.domain.UsersListInteractor
import jp.raltetro.dokonokoapp.user.view.UserActivity
import jp.raltetro.dokonokoapp.user.view.UsersListActivity

class UsersListPresenter(val content: ListContent) : PresenterLifecycle<UsersListActivity>, AdditionalLoadablePresenter {

    /**
     * title() and load() choose their action by the concrete type, and any other implementation
     * makes them throw IllegalStateException.
     */
    interface ListContent {
    }

    data class FollowersListContent(val bookId: Long) : ListContent
    private var view: UsersListActivity? = null

    private val interactor = UsersListInteractor()
    private val strings = Resource
    /**
     * Holds the last page that loaded successfully; it changes only inside load callbacks.
     */
    private var page = 1L
    /**
     * Set in loadFollowersOfBook and cleared by postProc on both success and failure, so a failed
     * request does not block later loads.
     */
    private var isLoading: Boolean = false

    override fun viewCreated(v: UsersListActivity) {
        view = v
    }

    override fun viewStarted(v: UsersListActivity) {
        view = v
        view?.setTitle(title())
        // Page is reset only on success, so a failed initial load keeps the previous value.
        load(1) { succeed ->
            if (succeed) {
                page = 1
            }
        }
    }

    override fun viewResumed() { }
    override fun viewPaused() { }

    override fun viewStopped() {
        view = null
    }

    override fun onAdditionalLoad() {
        if (!isLoading) {
            load(page + 1) { succeed ->
                if (succeed) {
                    page++
                }
            }
        }
    }

    override fun onRefresh() {
        if (isLoading) {
            // The indicator is ended at once so a refresh that is skipped during another load does
            // not spin forever.
            view?.refreshDidEnd()
        } else {
            load(1) { succeed ->
                view?.refreshDidEnd()
                if (succeed) {
                    page = 1
                }
            }
        }
    }

    fun onSelect(user: User) {
        view?.let {
            val intent = Intent(it, UserActivity::class.java)
                    .putExtra(UserActivity.EXTRA_USER_ID, user.id)
            it.startActivity(intent)
        }
    }

    private fun title(): String = when (content) {
        is FollowersListContent -> strings.loadString(R.string.user_followers_list_title)
        else -> throw IllegalStateException("undefined content")
    }

    private fun load(page: Long, callback: ((Boolean) -> Unit)? = null) = when (content) {
        is FollowersListContent -> loadFollowersOfBook(page, content.bookId, callback)
        else -> throw IllegalStateException("undefined content")
    }

    private fun loadFollowersOfBook(page: Long, bookId: Long, callback: ((Boolean) -> Unit)? = null) {
        if (!isLoading) {
            isLoading = true
            // postProc clears isLoading before running the callback, so the callback already sees
            // the load as finished.
            val postProc = { succeed: Boolean ->
                isLoading = false
                callback?.invoke(succeed)
            }
            interactor.loadFollowersOfBook(bookId, page,
                    { users ->
                        view?.let {
                            if (page == 1L) {
                                it.setItems(users)
                            } else {
                                it.addItems(users)
                            }
                            // An empty batch marks the end; for example, a page 3 with no users
                            // stops further paging.
                            it.setIsEnded(users.isEmpty())
                            it.reload()
                        }
                        postProc(true)
                    }, {
                postProc(false)
            })
        }
    }
}
