/*
 * Presents the book-center fragment. It holds the fragment weakly and loads bookshelves through
 * the interactor when the view is created. After an app BACKGROUND event arrives over the default
 * EventBus, it reloads on the next start. Taps on tags, books and posts open BookActivity or
 * PostActivity with matching extras, and bookshelf taps go back to the fragment. The loading flag
 * allows one load at a time. viewCreated registers with the bus, and viewDisposed unregisters it.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.presenter

import android.content.Intent
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.post.view.PostActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.bookcenter.domain.BookCenterInteractor
import jp.raltetro.dokonokoapp.usecase.bookcenter.view.BookCenterFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BookCenterPresenter : PresenterLifecycle<BookCenterFragment> {

    /**
     * Weak, so the presenter does not keep a finished fragment alive. view is null before
     * viewCreated or after the fragment is collected, and every UI call goes through view?.
     */
    private var ref: WeakReference<BookCenterFragment>? = null

    private val view: BookCenterFragment?
        get() = when (ref) {
            null -> null
            else -> ref!!.get()
        }

    private var shouldReload = false
    private var loading = false
    private val interactor = BookCenterInteractor()

    override fun viewCreated(v: BookCenterFragment) {
        ref = WeakReference(v)
        EventBus.getDefault().register(this)
        loadBookshelves()
    }

    override fun viewStarted(v: BookCenterFragment) {
        if (shouldReload) {
            // The flag is cleared after success or failure. If a load is already running, the call
            // returns early without the callback, so the flag stays set for the next start.
            loadBookshelves { shouldReload = false }
        }
    }

    override fun viewResumed() { }

    override fun viewPaused() { }

    override fun viewStopped() { }

    fun viewDisposed() {
        EventBus.getDefault().unregister(this)
    }

    fun onTagPressed(tag: String) {
        view?.apply {
            startActivity(Intent(activity, BookActivity::class.java)
                    .putExtra(BookActivity.EXTRA_BOOK_TAG, tag)
                    .putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.TAG)
            )
        }
    }

    fun onBookshelfPressed(bookshelfCode: String): Unit? {
        return view?.run {
            showBookshelf(bookshelfCode)
        }
    }

    fun onBookPressed(book: Book) {
        view?.apply {
            startActivity(Intent(activity, BookActivity::class.java)
                    .putExtra(BookActivity.EXTRA_BOOK_TYPE, book.type)
                    .putExtra(BookActivity.EXTRA_BOOK_ID, book.id)
            )
        }
    }

    fun onPostPressed(postId: Long) {
        view?.apply {
            startActivity(Intent(activity, PostActivity::class.java)
                    .putExtra(PostActivity.EXTRA_POST_ID, postId)
            )
        }
    }

    fun onRefresh() {
        // The running load was not started with this callback, so the refresh spinner is ended now
        // rather than left spinning.
        if (loading) {
            view?.endRefresh()
            return
        }
        loadBookshelves { view?.endRefresh() }
    }

    @Subscribe
    fun onEventMainThread(event: RaltetroApp.AppEvent) {
        when (event.kind) {
            RaltetroApp.AppEvent.Kind.BACKGROUND -> shouldReload = true
            else -> {}
        }
    }

    /**
     * The callback gets true on success and false on failure. It runs before loading is cleared,
     * so it cannot start a new load itself.
     */
    private fun loadBookshelves(callback: ((Boolean) -> Unit)? = null) {
        if (loading) {
            return
        }

        loading = true
        view?.apply {
            showIndicator()
        }

        interactor.loadBookshelves(
                {
                    view?.apply {
                        hideIndicator()
                        bind(it)
                    }
                    callback?.invoke(true)
                    loading = false
                },
                {
                    view?.apply {
                        hideIndicator()
                    }
                    callback?.invoke(false)
                    loading = false
                }
        )
    }

}
