/*
 * Runs paged searches for one fixed target kind and feeds the results to a SearchResultFragment. A
 * new query arrives as an EventBus QueryChangeEvent, which resets paging and loads page 1.
 * onAdditionalLoad then fetches the next page until an empty page marks the end. search sends each
 * request to searchBooks or searchUsers, and their callbacks check a shared generation counter so
 * replies for an older query are dropped. The view is held weakly, and the bus subscription exists
 * only between viewResumed and viewPaused.
 */
package jp.raltetro.dokonokoapp.search.presenter

import android.content.Intent
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.presenter.AdditionalLoadablePresenter
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.search.domain.SearchInteractor
import jp.raltetro.dokonokoapp.search.view.SearchResultFragment
import jp.raltetro.dokonokoapp.user.view.UserActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SearchPresenter<M>(val target: Target) : PresenterLifecycle<SearchResultFragment<M>>, AdditionalLoadablePresenter {

    /**
     * Every view call goes through getView, so it does nothing before viewCreated or after the
     * fragment has been collected.
     */
    private var ref: WeakReference<SearchResultFragment<M>>? = null
    private fun getView(): SearchResultFragment<M>? {
        return ref?.get()
    }

    /**
     * isEnded is set when a successful page comes back empty. isLoading blocks overlapping
     * requests. searchId is the query generation, and each request captures it.
     */
    private var isEnded = false
    private var isLoading = false
    private var searchId = 0

    enum class Target {
        PETBOOK, BOOK, TAG, USER
    }

    private var query: String? = null
    /**
     * Holds the last page that loaded successfully. For example, after page 3 succeeds,
     * onAdditionalLoad requests page 4.
     */
    private var page = 1L

    private val interactor = SearchInteractor()

    private val strings = Resource

    override fun viewCreated(v: SearchResultFragment<M>) {
        ref = WeakReference<SearchResultFragment<M>>(v)
    }

    override fun viewStarted(v: SearchResultFragment<M>) {

    }

    override fun viewResumed() {
        EventBus.getDefault().register(this)
    }

    override fun viewPaused() {
        EventBus.getDefault().unregister(this)
    }

    override fun viewStopped() {

    }

    override fun onRefresh() {

    }

    override fun onAdditionalLoad() {
        // search also refuses to run while a request is in flight or the query is empty.
        if (!isEnded) search(page + 1)
    }

    data class QueryChangeEvent(val query: String)
    @Subscribe
    fun onEventMainThread(event: QueryChangeEvent) {
        setQuery(event.query)
        page = 1
        isEnded = false
        /**
         * Bumping the generation and clearing isLoading lets the new query start at once even if
         * an old request is pending. The old reply then fails the id check and changes nothing.
         */
        searchId++
        isLoading = false
        search(page)
    }

    fun setQuery(query: String) {
        this.query = query
    }

    fun onSelectItem(item: M) {
        when (target) {
            Target.BOOK,
            Target.PETBOOK,
            Target.TAG  -> {
                // The cast only works when M is Book for these targets; otherwise it throws
                // ClassCastException.
                val book = item as Book
                getView()?.apply {
                    startActivity(Intent(activity, BookActivity::class.java)
                            .putExtra(BookActivity.EXTRA_BOOK_ID, book.id)
                            .putExtra(BookActivity.EXTRA_BOOK_TYPE, book.type))
                }
            }

            Target.USER -> {
                val user = item as User
                getView()?.apply {
                    startActivity(Intent(activity, UserActivity::class.java)
                            .putExtra(UserActivity.EXTRA_USER_ID, user.id))
                }
            }
        }
    }

    private fun search(page: Long) {
        if (query == null || query!!.length == 0) return
        if (isLoading) return

        isLoading = true
        // Captured so the callback can tell whether a newer query has replaced this one.
        val id = searchId

        getView()?.startSearching()

        when (target) {
            Target.PETBOOK,
            Target.BOOK,
            Target.TAG -> {
                searchBooks(page, { succeed, result ->
                    if (id != searchId) return@searchBooks
                    // page advances only on success, so a failed page is asked for again on the
                    // next additional load.
                    if (succeed) this.page = page
                    getView()?.apply {
                        if (succeed) {
                            if (page == 1L) {
                                this.setItems(result!!)
                            } else {
                                this.addItems(result!!)
                            }
                            // Only an empty successful page ends paging. A failure leaves isEnded
                            // as it was, and nothing here runs if the view is gone.
                            isEnded = result.size == 0
                            this.setIsEnded(isEnded)
                        } else {
                            this.showError(strings.loadString(R.string.error_generic))
                        }
                    }
                    // Cleared even when the view is gone, so later loads are not blocked.
                    isLoading = false
                })
            }

            Target.USER -> {
                searchUsers(page, { succeed, result ->
                    if (id != searchId) return@searchUsers
                    if (succeed) this.page = page
                    getView()?.apply {
                        if (succeed) {
                            if (page == 1L) {
                                this.setItems(result!!)
                            } else {
                                this.addItems(result!!)
                            }
                            isEnded = result.size == 0
                            this.setIsEnded(isEnded)
                        } else {
                            this.showError(strings.loadString(R.string.error_generic))
                        }
                    }
                    isLoading = false
                })
            }
        }
    }

    private fun searchBooks(page: Long, completion: (Boolean, List<M>?)->Unit) {
        // USER is never routed here by search, so the else branch only catches misuse.
        val type = when (target) {
            Target.PETBOOK -> BookType.PET
            Target.BOOK -> BookType.NOTEBOOK
            Target.TAG -> BookType.TAG
            else -> throw IllegalStateException("unsupported target")
        }

        // The unchecked cast assumes M matches the element type the interactor returns. The
        // failure path passes null, which is only dereferenced on success.
        interactor.searchBooks(type, query!!, page,
                { books -> completion(true, books as List<M>) },
                { completion(false, null) })
    }

    private fun searchUsers(page: Long, completion: (Boolean, List<M>?)->Unit) {
        interactor.searchUsers(query!!, page,
                { users -> completion(true, users as List<M>) },
                { completion(false, null) })
    }

}
