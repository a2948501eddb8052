/*
 * Drives a bookshelf screen. When the view starts, it loads the shelf for bookshelfCode and pushes
 * the shelf's title, description and books into the activity; it also sends follow and unfollow
 * requests to BookInteractor. The view reference and the EventBus registration both last from
 * viewStarted to viewStopped, so every callback goes through view?. and drops its UI work once the
 * screen stops. If the user tries to follow while signed out, the book and the choice are stored
 * and a sign-in popup opens. onReceiveResult then replays that action after a successful result.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.presenter

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.view.AccountNavigationPopupActivity
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.book.domain.BookInteractor
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.local.FollowEvent
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.bookcenter.domain.BookshelfInteractor
import jp.raltetro.dokonokoapp.usecase.bookcenter.view.BookshelfActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BookshelfPresenter(val bookshelfCode: String) : PresenterLifecycle<BookshelfActivity> {
    private val interactor = BookshelfInteractor()
    private val bookInteractor = BookInteractor()
    private val accountRepository = RaltetroApp.accountRepository

    internal val strings = Resource
    /**
     * Guards against overlapping loads; setLoading keeps it in step with the progress indicator.
     */
    private var isLoading = false
    internal var isRunningFollowAction = false
    /**
     * Set together with pendingBook only on the signed-out path of onFollowAction, and cleared in
     * onReceiveResult after the sign-in request returns RESULT_OK.
     */
    private var pendingFollow: Boolean? = null
    private var pendingBook: Book? = null
    /**
     * Books from the last successful load, kept so FollowEvents can patch them in place.
     */
    private var books = listOf<Book>()
    internal var view: BookshelfActivity? = null

    private fun setLoading(flag: Boolean) {
        isLoading = flag
        view?.showProgress(flag)
    }

    override fun viewCreated(v: BookshelfActivity) {
        view = v
    }

    override fun viewStarted(v: BookshelfActivity) {
        view = v
        loadBookshelf()
        EventBus.getDefault().register(this)
    }

    override fun viewResumed() {
    }

    override fun viewPaused() {
    }

    override fun viewStopped() {
        view = null
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(event: FollowEvent) {
        // Each cached book applies the event to itself, then the whole view redraws.
        books.forEach { it.update(event) }
        view?.update()
    }

    fun onRefresh() {
        // A load is already in flight, and loadBookshelf would return without calling back, so the
        // refresh indicator is ended here instead.
        if (isLoading) {
            view?.refreshDidEnd()
            return
        }
        loadBookshelf { view?.refreshDidEnd() }
    }

    fun onSelect(book: Book) {
        view?.startActivity(
            Intent(view as Context, BookActivity::class.java)
                .putExtra(BookActivity.EXTRA_BOOK_ID, book.id)
                .putExtra(BookActivity.EXTRA_BOOK_TYPE, book.type)
        )
    }

    /**
     * Returns true only when a follow or unfollow request was started. It returns false while
     * another one is running or when sign-in has to happen first.
     */
    fun onFollowAction(book: Book, follow: Boolean) =
        when {
            isRunningFollowAction -> false
            !accountRepository.isSignIn -> {
                pendingFollow = follow
                pendingBook = book
                view?.startActivityForResult(
                    Intent(view as Context, AccountNavigationPopupActivity::class.java)
                        .putExtra(
                            AccountNavigationPopupActivity.EXTRA_STEP,
                            AccountNavigationView.Step.ENTRANCE.ordinal
                        )
                        .putExtra(
                            AccountNavigationPopupActivity.EXTRA_REASON,
                            strings.loadString(R.string.signup_reason_follow)
                        ),
                    REQUEST_SIGNIN_FOR_FOLLOW
                )
                // Sign-in is needed first, so nothing starts now and false is returned; the stored
                // pendingBook and pendingFollow are replayed from onReceiveResult.
                false
            }
            else -> {
                if (follow) follow(book.id) else unfollow(book.id)
                true
            }
        }

    fun onReceiveResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results from other requests, or cancelled sign-ins, leave the pending state untouched.
        if (resultCode == RESULT_OK && requestCode == REQUEST_SIGNIN_FOR_FOLLOW) {
            view?.update()
            // Replay the follow action that was deferred until sign-in
            if (!pendingBook!!.isMine) {
                onFollowAction(pendingBook!!, pendingFollow!!)
            }
            pendingBook = null
            pendingFollow = null
        }
    }

    private fun loadBookshelf(callback: ((Boolean) -> Unit)? = null) {
        // A second call during a load returns at once, and its callback is never invoked.
        if (isLoading) return

        setLoading(true)
        // Runs on both success and failure, so isLoading is always reset and the callback learns
        // whether the load succeeded.
        val postProc = { flag: Boolean ->
            setLoading(false)
            callback?.invoke(flag)
        }
        interactor.loadBookshelf(
            bookshelfCode,
            { bookshelf ->
                books = bookshelf.books
                view?.apply {
                    setTitle(bookshelf.name)
                    setHeaderText(interactor.getDescriptionOfBookshelf(bookshelfCode))
                    setBooks(bookshelf.books)
                    update()
                }
                postProc(true)
            },
            {
                view?.showFeedBack(strings.loadString(R.string.error_get_bookshelf))
                postProc(false)
            }
        )
    }

    private fun follow(bookId: Long) {
        if (isRunningFollowAction) return

        isRunningFollowAction = true
        val postProc = { succeed: Boolean, error: RaltetroError? ->
            view?.showFeedBack(
                when {
                    succeed -> strings.loadString(R.string.success_follow_book)
                    // A non-null server message wins. An error whose message is null falls through
                    // to the generic follow-error string.
                    error?.message != null -> error.message!!
                    else -> strings.loadString(R.string.error_follow_book)
                }
            )
            isRunningFollowAction = false
            if (!succeed) view?.update()
        }

        bookInteractor.follow(
            bookId,
            { postProc(true, null) },
            { postProc(false, it) }
        )
    }

    private fun unfollow(bookId: Long) {
        if (isRunningFollowAction) return

        isRunningFollowAction = true
        val postProc = { succeed: Boolean ->
            view?.showFeedBack(
                strings.loadString(
                    if (succeed) R.string.success_unfollow_book else R.string.error_unfollow_book
                )
            )
            isRunningFollowAction = false
            if (!succeed) view?.update()
        }

        bookInteractor.unfollow(
            bookId,
            { postProc(true) },
            { postProc(false) }
        )
    }

    companion object {
        /**
         * Request code that ties the sign-in popup's result back to the deferred follow in
         * onReceiveResult.
         */
        private var REQUEST_SIGNIN_FOR_FOLLOW = 3898
    }
}
