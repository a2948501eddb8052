/*
 * Drives a paged list of books for one of two content types: books a user follows, or books near a
 * coordinate. Lifecycle calls attach and detach the activity, and `load` routes by content type to
 * the matching interactor call. A single `isLoading` flag serialises requests, and `page` tracks
 * the last page that loaded successfully. A `BookEvent` on EventBus marks the list stale so it
 * reloads from page 1 on the next start.
 */
package jp.raltetro.dokonokoapp.book.presenter

import android.content.Intent
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.domain.BlockFilter
import jp.raltetro.dokonokoapp.book.domain.BooksListInteractor
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.book.view.BooksListActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.local.BookEvent
import jp.raltetro.dokonokoapp.model.local.LocalEvent
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.presenter.AdditionalLoadablePresenter
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Booksリスト画面のPresenter
 */

class BooksListPresenter(val content: ListContent) : PresenterLifecycle<BooksListActivity>, AdditionalLoadablePresenter {
    /**
     * Marker type: `title()` throws for any other implementation, and `load` silently does nothing
     * for one.
     */
    interface ListContent
    data class UserFollowingListContent(val userid: Long) : ListContent
    data class AreaBooksListContent(val latitude: Double, val longitude: Double, val within: Int) : ListContent

    private val interactor = BooksListInteractor()
    /**
     * Set before an interactor call and cleared in `postProc`, so at most one request runs at a
     * time.
     */
    private var isLoading: Boolean = false
    private var shouldReload: Boolean = false
    private val strings = Resource
    /**
     * Last successfully loaded page, advanced only by a successful additional load.
     */
    private var page: Long = 1
    private var view: BooksListActivity? = null

    override fun viewCreated(v: BooksListActivity) {
        this.view = v
        load(page = 1)
        EventBus.getDefault().register(this)
    }

    override fun viewStarted(v: BooksListActivity) {
        this.view = v
        this.view?.setTitle(title())

        if (shouldReload) {
            load(page = 1)
            shouldReload = false
        }
    }

    override fun viewResumed() {
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
        // Loads that complete while the view is stopped skip the UI update but still reset
        // `isLoading`.
        this.view = null
    }

    /**
     * This is not a lifecycle override, so the activity must call it to unregister from EventBus.
     */
    fun viewDisposed() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(event: LocalEvent) {
        // Any other `LocalEvent` is ignored, and the reload is deferred until the next
        // `viewStarted`.
        if (event is BookEvent) {
            this.shouldReload = true
        }
    }

    override fun onAdditionalLoad() {
        if (isLoading) {
            return
        }
        // With page 3, page 4 is requested, and `page` becomes 4 only on success, so a failure
        // retries page 4 next time.
        load(page = page + 1) { succeed ->
            if (succeed) {
                page += 1
            }
        }
    }

    override fun onRefresh() {
        // While a load is in flight, the refresh indicator is ended immediately instead of
        // starting a second request.
        if (isLoading) {
            view?.refreshDidEnd()
        } else {
            load(page = 1) { succeed ->
                view?.refreshDidEnd()
                if (succeed) {
                    page = 1
                }
            }
        }
    }

    fun onSelectBook(book: Book) {
        // The attached activity doubles as the Context, so selection is a no-op while the view is
        // stopped.
        val context = view ?: return
        val intent = Intent(context, BookActivity::class.java)
                .putExtra(BookActivity.EXTRA_BOOK_ID, book.id)
                .putExtra(BookActivity.EXTRA_BOOK_TYPE, book.type)
        context.startActivity(intent)
    }

    private fun title(): String {
        val content = this.content
        return when (content) {
            is UserFollowingListContent -> strings.loadString(R.string.book_following_list_title)
            is AreaBooksListContent -> strings.loadString(R.string.area_nearby_books)
            else -> throw IllegalStateException("undefined content")
        }
    }

    private fun load(page: Long, callback: ((Boolean) -> Unit)? = null) {
        val content = this.content
        // With no else branch, an unknown content type never invokes the callback.
        when (content) {
            is UserFollowingListContent -> loadFollowingBooks(page, content.userid, callback)
            is AreaBooksListContent -> searchPetBooks(content.latitude, content.longitude, content.within, page, callback)
        }
    }

    private fun loadFollowingBooks(page: Long, userId: Long, callback: ((Boolean) -> Unit)?) {
        // This guard also covers the page-1 loads from `viewCreated` and `viewStarted`, which
        // bypass the caller checks.
        if (isLoading) {
            return
        }
        isLoading = true

        // Called on both success and failure, so the flag is cleared whenever the interactor
        // responds.
        fun postProc(succeed: Boolean) {
            isLoading = false
            callback?.invoke(succeed)
        }
        interactor.loadFollowingBooks(
                userId = userId,
                page = page,
                onSuccess = { list ->
                    val view = this.view
                    if (view != null) {
                        // Page 1 replaces the list contents, while later pages are appended.
                        if (page == 1L) {
                            view.setItems(items = list)
                        } else {
                            view.addItems(items = list)
                        }
                        // An empty page marks the end of pagination.
                        view.setIsEnded(list.isEmpty())
                        view.reload()
                    }
                    postProc(true)
                },
                onFailure = {
                    postProc(false)
                })
    }

    private fun searchPetBooks(latitude: Double, longitude: Double, within: Int, page: Long, callback: ((Boolean) -> Unit)?) {
        if (isLoading) {
            return
        }
        isLoading = true

        fun postProc(succeed: Boolean) {
            isLoading = false
            callback?.invoke(succeed)
        }
        interactor.searchPetBooks(
                latitude = latitude,
                longitude = longitude,
                within = within,
                page = page,
                onSuccess = { list ->
                    val filtered = BlockFilter().exec(list, { it.userId?.toLong() ?: 0L })
                    val view = this.view
                    if (view != null) {
                        if (page == 1L) {
                            view.setItems(items = filtered)
                        } else {
                            view.addItems(items = filtered)
                        }
                        // The end check uses the unfiltered list, so a page whose books are all
                        // blocked does not stop pagination.
                        view.setIsEnded(list.isEmpty())
                        view.reload()
                    }
                    postProc(true)
                },
                onFailure = {
                    postProc(false)
                })
    }
}
