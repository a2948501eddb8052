/*
 * Shows a scrollable list of books for either one user or a map area, chosen from the launching
 * intent's extras. Lifecycle callbacks, pull-to-refresh and scrolling to the bottom are all
 * forwarded to a BooksListPresenter. The presenter calls back through the AdditionalLoadableView
 * methods to replace, append or clear the adapter's books and to stop the refresh spinner.
 */
package jp.raltetro.dokonokoapp.book.view

import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import com.google.android.gms.maps.model.LatLng
import jp.raltetro.dokonokoapp.book.presenter.BooksListPresenter
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.view.AdditionalLoadableView
import jp.raltetro.dokonokoapp.view.ModalActivity
import jp.raltetro.dokonokoapp.view.util.scrollToBottomListener
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class BooksListActivity : ModalActivity(),
        AdditionalLoadableView<Long, List<Book>> {


    companion object {
        /**
         * Intent extra keys: onCreate needs either EXTRA_USER_ID or EXTRA_LATLNG, and EXTRA_WITHIN
         * is read only with a location.
         */
        val EXTRA_USER_ID = "userId"
        val EXTRA_LATLNG = "latlng"
        val EXTRA_WITHIN = "within"
    }

    private lateinit var presenter: BooksListPresenter
    private lateinit var adapter: BooksListAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val userId = intent.getLongExtra(EXTRA_USER_ID, -1L)
        val latlng = intent.getParcelableExtra<LatLng?>(EXTRA_LATLNG)
        val within = intent.getIntExtra(EXTRA_WITHIN, 0)
        // -1 marks a missing user id, so the user id wins when both extras are present, and
        // onCreate throws when neither is. A missing within falls back to 0.
        val content = when {
            userId != -1L ->  BooksListPresenter.UserFollowingListContent(userId)
            latlng != null ->  BooksListPresenter.AreaBooksListContent(latitude = latlng.latitude, longitude = latlng.longitude,
                    within = within)
            else ->  throw IllegalStateException("unsupported content")
        }

        presenter = BooksListPresenter(content)
        adapter = BooksListAdapter(presenter)

        frameLayout {
            backgroundColor = Color.WHITE
            swipeRefreshLayout = swipeRefreshLayout {
                setOnRefreshListener {
                    presenter.onRefresh()
                }
                recyclerView {
                    this.adapter = this@BooksListActivity.adapter
                    layoutManager = LinearLayoutManager(this@BooksListActivity)
                    addOnScrollListener(scrollToBottomListener {
                        presenter.onAdditionalLoad()
                    })
                }
            }
        }
        // Runs after the layout is built, so swipeRefreshLayout is already initialised before
        // refreshDidEnd can touch it.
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

    override fun onDestroy() {
        // The presenter is disposed before the superclass tears the activity down.
        presenter.viewDisposed()
        super.onDestroy()
    }

    fun setTitle(t: String) {
        // The cast selects Activity.setTitle(CharSequence); without it this call would resolve to
        // this same method and recurse forever.
        this.setTitle(t as CharSequence)
    }

    override fun setItems(items: List<Book>) {
        // setItems, addItems and reset only swap the list without notifying, so reload() must
        // follow for the RecyclerView to show the change.
        adapter.books = items
    }

    override fun addItems(items: List<Book>) {
        adapter.books = adapter.books + items
    }

    override val lastQuery: Long?
        get() = adapter.books.lastOrNull()?.id

    override fun reload() {
        adapter.notifyDataSetChanged()
    }

    override fun refreshDidEnd() {
        swipeRefreshLayout.isRefreshing = false
    }

    override fun reset() {
        adapter.books = listOf()
    }

    override fun setIsEnded(ended: Boolean) {
        adapter.isEnded = ended
    }
}
