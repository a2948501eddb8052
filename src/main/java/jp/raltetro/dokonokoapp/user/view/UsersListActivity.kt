/*
 * Shows the users for a book whose id arrives in the launching intent, in a white frame holding a
 * pull-to-refresh layout around a recycler view built in code with Anko. Lifecycle events,
 * pull-to-refresh and reaching the list's bottom are forwarded to the presenter. The presenter
 * answers through the AdditionalLoadableView methods here, which replace, append or clear the
 * adapter's users. Those changes are not shown until reload notifies the adapter. The presenter
 * must exist before the adapter, which keeps it for row clicks.
 */
package jp.raltetro.dokonokoapp.user.view

import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.user.presenter.UsersListPresenter
import jp.raltetro.dokonokoapp.view.AdditionalLoadableView
import jp.raltetro.dokonokoapp.view.ModalActivity
import jp.raltetro.dokonokoapp.view.util.scrollToBottomListener
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class UsersListActivity : ModalActivity(), AdditionalLoadableView<Long?, List<User>> {
    companion object {
        val EXTRA_BOOK_ID = "bookId"
    }

    private lateinit var presenter: UsersListPresenter

    private lateinit var adapter: UsersListAdapter

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // -1 is the fallback for a missing extra, so both an absent id and an explicit -1 end in
        // the exception below.
        val bookId = intent.getLongExtra(EXTRA_BOOK_ID, -1L)
        if (bookId == -1L) {
            throw IllegalStateException("unsupported content")
        } else {
            // Only the followers listing of the given book is built here.
            this.presenter = UsersListPresenter(UsersListPresenter.FollowersListContent(bookId))
        }

        adapter = UsersListAdapter(presenter)

        frameLayout {
            backgroundColor = Color.WHITE

            swipeRefreshLayout {
                setOnRefreshListener { this@UsersListActivity.presenter.onRefresh() }

                recyclerView {
                    adapter = this@UsersListActivity.adapter
                    layoutManager = LinearLayoutManager(this@UsersListActivity)
                    // Reaching the bottom asks the presenter for the next page; the result comes
                    // back through addItems.
                    addOnScrollListener(scrollToBottomListener { presenter.onAdditionalLoad() })
                }
            }.let {
                swipeRefreshLayout = it
            }
        }

        // Called only after the views and adapter exist, since the presenter may call back into
        // them right away.
        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.viewResumed()
    }

    override fun onPause() {
        super.onPause()
        presenter.viewPaused()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }

    override fun setItems(items: List<User>) {
        adapter.users = items
    }

    override fun addItems(items: List<User>) {
        // Builds a new concatenated list; nothing is redrawn until reload.
        adapter.users += items
    }

    /**
     * Id of the last loaded user, used as the paging cursor; null while the list is empty, for
     * example after reset.
     */
    override val lastQuery: Long? get() = adapter.users.lastOrNull()?.id

    override fun reset() {
        adapter.users = listOf()
    }

    override fun reload() {
        // The only place the adapter is notified, so setItems, addItems, reset and setIsEnded take
        // effect only after this.
        adapter.notifyDataSetChanged()
    }

    override fun refreshDidEnd() {
        swipeRefreshLayout.isRefreshing = false
    }

    override fun setIsEnded(ended: Boolean) {
        adapter.isEnded = ended
    }

    fun setTitle(t: String) {
        title = t
    }

}
