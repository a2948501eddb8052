/*
 * Shows the timeline through the presenter and adapter that PostsListFragment holds, and can
 * switch between a grid layout and a list layout. When the presenter reports no sign-in, a
 * scrollable sign-up entrance covers the posts, and each lifecycle step is forwarded to an
 * AccountNavigationPresenter. That presenter can open the account popup for a result, and a
 * successful result makes MainActivity reload. The options menu appears only when signed in and
 * toggles the layout style. updateLayout then rebuilds the adapter but keeps its items, end state
 * and scroll position.
 */
package jp.raltetro.dokonokoapp.usecase.timeline.view

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.account.presenter.AccountNavigationPresenter
import jp.raltetro.dokonokoapp.account.view.AccountNavigationPopupActivity
import jp.raltetro.dokonokoapp.account.view.AccountNavigationView
import jp.raltetro.dokonokoapp.account.view.EntranceView
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.post.view.PostsGridAdapter
import jp.raltetro.dokonokoapp.post.view.PostsListAdapter
import jp.raltetro.dokonokoapp.post.view.PostsListFragment
import jp.raltetro.dokonokoapp.post.view.PostsPagerActivity
import jp.raltetro.dokonokoapp.root.view.MainActivity
import jp.raltetro.dokonokoapp.usecase.timeline.presenter.TimelinePresenter
import jp.raltetro.dokonokoapp.view.util.progress
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class TimelineFragment : PostsListFragment(), AccountNavigationView {

    companion object {
        /**
         * onActivityResult matches this request code to recognise the result of the account popup
         * that show starts.
         */
        val REQUEST_SIGNIN = 999
    }

    private val strings = Resource

    /**
     * Created only in onCreateView for signed-out users, so every lifecycle forward below uses a
     * safe call and does nothing when signed in; removeAccountEntranceView clears it again.
     */
    private var accountPresenter: AccountNavigationPresenter? = null
    private var accountEntranceView: View? = null
    private var descriptionView: TextView? = null

    /**
     * Runs at construction, before onCreateView, so the base fragment already has the timeline
     * presenter and a grid adapter; updateLayout may replace the adapter later.
     */
    init {
        presenter = TimelinePresenter()
        adapter = PostsGridAdapter(presenter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu below is never called and the layout toggle never
        // appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Signed-out users get a sign-up entrance laid over the timeline
        if (!(presenter as TimelinePresenter).hasSignIn()) {
            accountPresenter = AccountNavigationPresenter()

            // This white scroll view is added to frameView after the base view is built, so it
            // sits above the posts list and hides it.
            accountEntranceView = NestedScrollView(context).apply {
                backgroundColor = Color.WHITE

                verticalLayout {
                    layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)

                    val description = strings.loadString(R.string.signup_reason_timeline)
                    addView(EntranceView(context, accountPresenter!!, strings.loadString(R.string.signup_reason_format, description)).apply {
                        lparams(width = matchParent, height = wrapContent) {
                            gravity = Gravity.CENTER_HORIZONTAL
                            // Sets 32dp side margins, no top margin, and a bottom margin taken
                            // from app_bottom_padding.
                            setMargins(context.dip(32), 0, context.dip(32), context.dimen(R.dimen.app_bottom_padding))
                        }
                    })
                }
            }

            frameView.addView(accountEntranceView)
        }

        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        accountPresenter?.viewCreated(this)

        adjustPadding()
    }

    override fun onStart() {
        super.onStart()

        accountPresenter?.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()

        accountPresenter?.viewResumed()
    }

    override fun onPause() {
        super.onPause()

        accountPresenter?.viewPaused()
    }

    override fun onStop() {
        super.onStop()

        accountPresenter?.viewStopped()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        // Signed-out users get only the base menu, without the layout toggle; updateMenu
        // invalidates the menu so that this check runs again.
        if (!(presenter as TimelinePresenter).hasSignIn()) {
            super.onCreateOptionsMenu(menu, inflater)
            return
        }

        inflater?.inflate(R.menu.menu_timeline, menu)

        // The item names the style it would switch to: in grid mode it shows timeline_list with
        // the list icon, otherwise timeline_grid with the grid icon.
        updateViewTypeMenuItem(menu.findItem(R.id.timeline_type))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.timeline_type -> {
                (presenter as TimelinePresenter).viewTypeMenuPressed()
            }
        }

        // The toggle press is still passed to the base class, which supplies the returned value.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SIGNIN -> when (resultCode) {
                // Only RESULT_OK for REQUEST_SIGNIN triggers a reload, and any other result is
                // ignored here. The cast means the host activity must be a MainActivity, or a
                // ClassCastException is thrown.
                Activity.RESULT_OK -> (activity as MainActivity).reloadView()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun show(step: AccountNavigationView.Step) {
        val intent = Intent(activity, AccountNavigationPopupActivity::class.java)
                .putExtra(AccountNavigationPopupActivity.EXTRA_STEP, step.ordinal)
        startActivityForResult(intent, REQUEST_SIGNIN)
    }

    override fun showIndicator() {
        activity.progress(true)
    }

    override fun hideIndicator() {
        activity.progress(false)
    }

    override fun finishNavigation(succeed: Boolean, error: String?, data: Intent?) {
        // Calling this throws UnsupportedOperationException; this view learns the sign-in outcome
        // through onActivityResult instead.
        throw UnsupportedOperationException()
    }

    override fun openPost(postId: Long) {
        // The pager receives every loaded post id in adapter order plus the index of the tapped
        // one. For example, ids [10, 20, 30] and postId 20 give position 1, and an id not in the
        // list gives -1.
        val ids = adapter.items.map { it.postId }.toLongArray()
        startActivity(Intent(activity, TimelinePostsPagerActivity::class.java)
                .putExtra(PostsPagerActivity.EXTRA_POST_IDS, ids)
                .putExtra(PostsPagerActivity.EXTRA_POSITION, ids.indexOf(postId)))
    }

    /**
     * Removes the overlay and drops the account presenter, so later lifecycle calls skip it. A
     * second call only reassigns null.
     */
    fun removeAccountEntranceView() {
        accountEntranceView?.let {
            frameView.removeView(it)
        }

        accountEntranceView = null
        accountPresenter = null
    }

    fun showIndicatorInView(show: Boolean) {
        frameView.progress(show)
    }

    fun updateMenu() {
        activity.invalidateOptionsMenu()
    }

    fun updateLayout() {
        val prevAdapter = adapter
        // The scroll position is converted to an item position with the old adapter. After the
        // swap it is converted back with the new adapter, because the grid and list adapters may
        // map positions differently.
        val position = prevAdapter.transformToItemPosition(scrollPosition)

        adapter = if ((presenter as TimelinePresenter).listStyle == TimelinePresenter.LIST_STYLE_GRID) {
            PostsGridAdapter(presenter)
        } else {
            // The grid adapter is given the presenter, while the list adapter is given the
            // activity.
            PostsListAdapter(activity)
        }
        // Copies the items and the end flag, so the new adapter starts with the same posts and the
        // same end-of-list state.
        adapter.items = prevAdapter.items
        adapter.setIsEnded(prevAdapter.isEnded)

        setPostsViewAdapter(adapter)
        // Padding depends on listStyle, so it is applied again after every swap.
        adjustPadding()

        scrollPosition = adapter.transformToAdapterPosition(position)
    }

    /**
     * text is a string resource id; null clears the text but keeps the view shown. Hiding removes
     * the view and discards it, so the next show builds a fresh one.
     */
    fun showDescription(show: Boolean, text: Int? = null) {
        if (show) {
            if (descriptionView == null) {
                descriptionView = TextView(context).apply {
                    setTextColor(Color.BLACK)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                    gravity = Gravity.CENTER
                    padding = context.dimen(R.dimen.activity_horizontal_margin)

                    layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                        gravity = Gravity.CENTER
                    }
                }
            }

            descriptionView?.let {
                // The parent check stops the view from being added twice, which addView would
                // reject with an IllegalStateException.
                if (it.parent == null) {
                    frameView.addView(it)
                }

                if (text != null) {
                    it.setText(text)
                } else {
                    it.text = null
                }
            }
        } else {
            descriptionView?.let {
                if (it.parent != null) {
                    (it.parent as ViewGroup).removeView(it)
                }
            }

            descriptionView = null
        }
    }

    /**
     * Grid gets a top padding with clipping off, so items scroll through the padded area; list
     * gets zero padding with clipping on. Nothing happens while listView or its recyclerView is
     * null.
     */
    private fun adjustPadding() {
        listView?.recyclerView?.let {
            if ((presenter as TimelinePresenter).listStyle == TimelinePresenter.LIST_STYLE_GRID) {
                it.setPadding(0, it.context.dimen(R.dimen.grid_top_padding), 0, 0)
                it.clipToPadding = false
            } else {
                it.padding = 0
                it.clipToPadding = true
            }
        }
    }

    /**
     * Changes the given item in place and returns that same item.
     */
    private fun updateViewTypeMenuItem(item: MenuItem): MenuItem {
        return item.apply {
            title = if ((presenter as TimelinePresenter).listStyle == TimelinePresenter.LIST_STYLE_GRID) {
                strings.loadString(R.string.timeline_list)
            } else {
                strings.loadString(R.string.timeline_grid)
            }

            icon = ContextCompat.getDrawable(context, if ((presenter as TimelinePresenter).listStyle == TimelinePresenter.LIST_STYLE_GRID) {
                R.drawable.raltetro_list_on
            } else {
                R.drawable.raltetro_grid_on
            })
        }
    }

}
