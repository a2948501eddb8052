/*
 * Builds a pull-to-refresh list: a SwipeRefreshLayout wrapping a RecyclerView, added as this
 * frame's child, with each pull forwarded to the presenter's onRefresh. The spinner keeps showing
 * until endRefresh is called.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout

import jp.raltetro.dokonokoapp.post.presenter.PostsListPresenter

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class PostsView(context: Context, presenter: PostsListPresenter) : FrameLayout(context), AnkoComponent<PostsView> {
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    init {
        swipeRefreshLayout = createView(AnkoContext.create(context, this))
        addView(swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener { presenter.onRefresh() }
    }

    override fun createView(ui: AnkoContext<PostsView>) =
            ui.swipeRefreshLayout {
                // Sets the owner's recyclerView as a side effect, so it is ready once init
                // returns.
                ui.owner.recyclerView = recyclerView {
                }
            }

    fun endRefresh() {
        swipeRefreshLayout.isRefreshing = false
    }

}
