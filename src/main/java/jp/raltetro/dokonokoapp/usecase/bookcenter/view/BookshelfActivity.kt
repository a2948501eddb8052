/*
 * Shows one bookshelf as a pull-to-refresh list and hands all decisions to a BookshelfPresenter
 * built from the bookshelf code passed in the starting intent. onCreate builds the layout first
 * and only then calls viewCreated, and each later lifecycle event and activity result is forwarded
 * to the presenter. The presenter drives the screen back through the public methods here.
 * setHeaderText and setBooks only change adapter fields, so nothing is redrawn until update is
 * called.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.view

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.usecase.bookcenter.presenter.BookshelfPresenter
import jp.raltetro.dokonokoapp.view.ModalActivity
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class BookshelfActivity : ModalActivity() {

    private lateinit var presenter : BookshelfPresenter
    private lateinit var adapter : BookshelfAdapter
    private lateinit var swipeRefreshLayout : SwipeRefreshLayout

    companion object {
        val EXTRA_BOOKSHELF_CODE = "bookshelfCode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val code = intent.getStringExtra(EXTRA_BOOKSHELF_CODE)
        presenter = BookshelfPresenter(code)
        // The adapter holds the presenter so that row taps and follow taps go to it directly, not
        // through this activity.
        adapter = BookshelfAdapter(presenter)

        frameLayout {
            ankoView({ BookCenterBackgroundView(it) }) {
                swipeRefreshLayout = swipeRefreshLayout {
                    recyclerView {
                        // Inside this block, a bare adapter would mean the RecyclerView's own
                        // property, so the activity's field is named with a qualified this.
                        adapter = this@BookshelfActivity.adapter
                        layoutManager = LinearLayoutManager(this@BookshelfActivity)
                    }
                    // The spinner started by the pull gesture keeps turning until the presenter
                    // calls refreshDidEnd.
                    setOnRefreshListener { presenter.onRefresh() }
                }
            }
        }

        // This runs after the layout is built, so any presenter callback made from here finds
        // adapter and swipeRefreshLayout set instead of failing on an uninitialized lateinit.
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onReceiveResult(requestCode, resultCode, data)
    }

    fun setTitle(title: String) {
        // The cast makes the call resolve to Activity.setTitle(CharSequence), not back into this
        // String overload.
        setTitle(title as CharSequence)
    }

    fun setHeaderText(text: String) {
        // The new text is not shown until update redraws the list.
        adapter.headerText = text
    }

    fun setBooks(books: List<Book>) {
        adapter.items = books
    }

    fun update() {
        adapter.notifyDataSetChanged()
    }

    fun showProgress(show: Boolean) {
        progress(show)
    }

    fun showFeedBack(msg: String) {
        RaltetroApp.toast(msg)
    }

    fun refreshDidEnd() {
        // Only this call stops the refresh spinner.
        swipeRefreshLayout.isRefreshing = false
    }
}
