/*
 * Shows the user's favorite posts as a list fragment driven by FavoritesPresenter, starting with a
 * grid adapter that has a header. The options menu appears only when the presenter reports a
 * sign-in, and its view-type item tells the presenter to switch between grid and list. The code
 * that reacts to that switch calls updateLayout to swap in the matching adapter, carrying over the
 * loaded items, end state and scroll position, and adjustPadding keeps the recycler padding in
 * step with the style. Opening a post starts a pager over every loaded post id.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.post.presenter.PostsViewPresenter
import jp.raltetro.dokonokoapp.post.view.FavoritesHeaderComposer
import jp.raltetro.dokonokoapp.post.view.PostsGridAdapter
import jp.raltetro.dokonokoapp.post.view.PostsListAdapter
import jp.raltetro.dokonokoapp.post.view.PostsListFragment
import jp.raltetro.dokonokoapp.post.view.PostsPagerActivity
import jp.raltetro.dokonokoapp.usecase.home.presenter.FavoritesPresenter
import org.jetbrains.anko.dimen
import org.jetbrains.anko.padding

class FavoritesFragment : PostsListFragment() {
    /**
     * One composer instance is handed to every adapter this fragment creates, so the header looks
     * the same after grid and list are swapped.
     */
    private val headerComposer = FavoritesHeaderComposer()
    private val strings = Resource

    init {
        presenter = FavoritesPresenter()
        // The first adapter is always the grid one, whatever listStyle holds; only updateLayout
        // chooses by style.
        adapter = PostsGridAdapter(presenter as PostsViewPresenter).apply { hasHeader = true;headerComposer = this@FavoritesFragment.headerComposer }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? = super.onCreateView(inflater, container, savedInstanceState)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adjustPadding()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        // When not signed in, nothing is inflated and the fragment shows no menu items of its own.
        if(!(presenter as FavoritesPresenter).hasSignIn()) return super.onCreateOptionsMenu(menu, inflater)

        inflater?.inflate(R.menu.menu_timeline, menu)
        // The item's title and icon are set from the current listStyle each time the menu is
        // built.
        updateViewTypeMenuItem(menu.findItem(R.id.timeline_type))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.timeline_type -> (presenter as FavoritesPresenter).viewTypeMenuPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun openPost(postId: Long) {
        // Ids are taken in adapter order, so the index of the tapped id is the page the pager
        // opens on.
        val postIds = adapter.items.map { it.postId }.toTypedArray().toLongArray()

        startActivity(Intent(activity, FavoritePostsPagerActivity::class.java)
            .putExtra(PostsPagerActivity.EXTRA_POST_IDS, postIds)
            .putExtra(PostsPagerActivity.EXTRA_POSITION, postIds.indexOf(postId))
        )
    }

    fun updateMenu() {
        // Invalidating makes the system call onCreateOptionsMenu again, which re-checks sign-in
        // and refreshes the view-type item.
        activity.invalidateOptionsMenu()
    }

    fun updateLayout() {
        val tmp = adapter
        // The scroll position is turned into an item index with the old adapter and back into a
        // position with the new one, so the same post stays in view after the swap.
        val p = tmp.transformToItemPosition(scrollPosition)

        val adapter = if((presenter as FavoritesPresenter).listStyle == FavoritesPresenter.LIST_STYLE_GRID) PostsGridAdapter(presenter as PostsViewPresenter)
        else PostsListAdapter(this.activity)

        this.adapter = adapter
        this.adapter.hasHeader = true
        this.adapter.headerComposer = headerComposer
        // Items and the ended flag are copied from the old adapter, so switching style needs no
        // reload.
        this.adapter.items = tmp.items
        this.adapter.setIsEnded(tmp.isEnded)
        setPostsViewAdapter(this.adapter)

        adjustPadding()

        scrollPosition = adapter.transformToAdapterPosition(p)
    }

    private fun adjustPadding() {
        listView?.recyclerView?.let {
            // Grid gets top padding with clipping off, so items scroll through the padded area;
            // list clears the padding and turns clipping back on.
            if((presenter as FavoritesPresenter).listStyle == FavoritesPresenter.LIST_STYLE_GRID) {
                it.setPadding(0, it.context.dimen(R.dimen.grid_top_padding), 0, 0)
                it.clipToPadding = false
            } else  {
                it.padding = 0
                it.clipToPadding = true
            }
        }
    }

    private fun updateViewTypeMenuItem(item: MenuItem): MenuItem {
        // Title and icon name the style the user would switch to: in grid mode they show list,
        // otherwise grid.
        return item.setTitle(if ((presenter as FavoritesPresenter).listStyle == FavoritesPresenter.LIST_STYLE_GRID) {
            strings.loadString(R.string.timeline_list)
        } else {
            strings.loadString(R.string.timeline_grid)
        }).setIcon(ContextCompat.getDrawable(
            context,
            if ((presenter as FavoritesPresenter).listStyle == FavoritesPresenter.LIST_STYLE_GRID)
                R.drawable.raltetro_list_on
            else R.drawable.raltetro_grid_on
        ))
    }
}
