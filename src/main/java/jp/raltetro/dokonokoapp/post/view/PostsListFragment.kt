/*
 * Hosts a scrolling list of posts and forwards its lifecycle and user events to a presenter, which
 * drives the list back through the PostsListView methods. presenter and adapter are lateinit, so
 * they must be assigned before onCreateView and onViewCreated run. onCreateView builds a white
 * frame holding a PostsView. onViewCreated wires the adapter, a linear layout and a bottom-of-list
 * listener that asks the presenter for more posts. Item state lives in the adapter, and the view
 * methods read or replace its items list.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.presenter.PostsListPresenter
import jp.raltetro.dokonokoapp.view.Scrollable
import jp.raltetro.dokonokoapp.view.util.progress
import jp.raltetro.dokonokoapp.view.util.scrollToBottomListener

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.support.v4.UI

open class PostsListFragment : Fragment(), PostsListView, Scrollable {
    protected var listView: PostsView? = null
    protected lateinit var frameView: FrameLayout
    protected open lateinit var adapter: PostsViewAdapter
    open lateinit var presenter: PostsListPresenter
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets this fragment and its subclasses contribute options menu entries.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return UI {
            frameView = frameLayout {
                backgroundColor = Color.WHITE
            }.apply {
                // listView is assigned only here and is null before this point, so the methods
                // below null-check it before use.
                listView = PostsView(context, presenter)
                addView(listView)
            }
        }.view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView?.recyclerView?.let { recycler ->
            recycler.adapter = adapter
            recycler.layoutManager = LinearLayoutManager(context)
            recycler.addOnScrollListener(recycler.scrollToBottomListener {
                presenter.onAdditionalLoad()
            })
        }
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
        // The presenter is disposed before the fragment's own teardown runs, the reverse of the
        // other lifecycle callbacks.
        presenter.viewDisposed()
        super.onDestroy()
    }

    /**
     * Id of the last loaded post, exposed as the Long query of AdditionalLoadableView; it is null
     * when the list is empty.
     */
    override val lastQuery: Long? get() = adapter.items.lastOrNull()?.postId

    override fun setItems(items: List<Post>) { adapter.items = items }
    override fun addItems(items: List<Post>) = adapter.addItems(items)
    override fun setIsEnded(ended: Boolean) = adapter.setIsEnded(ended)
    override fun reload() = adapter.reload()
    override fun reset() = adapter.clear()

    override fun showProgress(show: Boolean) {
        frameView.progress(show)
    }

    override fun refreshDidEnd() {
        listView?.endRefresh()
        hideNew()
    }

    override fun openPost(postId: Long) {
        with(activity) {
            startActivity(Intent(this, PostActivity::class.java).putExtra(PostActivity.EXTRA_POST_ID, postId))
        }
    }

    override fun scrollToTop() {
        listView?.recyclerView?.smoothScrollToPosition(0)
    }

    override fun showRefreshIndicator() {
        listView?.swipeRefreshLayout?.isRefreshing = true
    }

    /**
     * These are empty hooks, and subclasses may override them because overrides in an open class
     * stay open.
     */
    override fun showNew() {}
    override fun hideNew() {}

    override val posts: List<Post>
        get() = adapter.items
    override fun hasPosts(): Boolean = adapter.items.isNotEmpty()
    override fun hasPost(postId: Long) = adapter.items.any { it.postId == postId }

    /**
     * Replaces the post that has the same postId by copying the list, assigning the copy back to
     * the adapter and reloading. A post that is not already in the list is ignored rather than
     * added.
     */
    override fun updatePost(post: Post) {
        val items = adapter.items
        items.firstOrNull { it.postId == post.postId }?.let {
            val list = items.toMutableList()
            list[list.indexOf(it)] = post
            adapter.items = list.toList()
            reload()
        }
    }

    /**
     * Swaps only the recycler's adapter and returns null when there is no recycler. The adapter
     * property is unchanged, so setItems and the other list methods keep using it.
     */
    protected fun setPostsViewAdapter(adapter: PostsViewAdapter): Unit? =
            listView?.recyclerView?.let { recyclerView -> recyclerView.adapter = adapter }

    /**
     * Reads the first visible row. It is 0 when there is no list, no recycler, or a layout manager
     * that is not a LinearLayoutManager. Setting it jumps without animation and does nothing
     * before the view exists.
     */
    override var scrollPosition: Int
        get() = (listView?.recyclerView?.let {
            it.layoutManager as? LinearLayoutManager
        })?.findFirstVisibleItemPosition() ?: 0
        set(value) {
            listView?.let {
                it.recyclerView?.scrollToPosition(value)
            }
        }
}
