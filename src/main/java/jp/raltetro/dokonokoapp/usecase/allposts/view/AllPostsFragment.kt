/*
 * Shows every post as a grid list, with a search menu entry and a floating "new" button that comes
 * and goes. The init block sets up one AllPostsPresenter and hands it to the grid adapter, so the
 * list and the fragment's own calls go through the same presenter. Lifecycle callbacks pass
 * restore and save events on to that presenter. The presenter drives showNew and hideNew. Tapping
 * a post opens a pager over the ids currently in the adapter.
 */
package jp.raltetro.dokonokoapp.usecase.allposts.view

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.post.presenter.PostsViewPresenter
import jp.raltetro.dokonokoapp.post.view.PostsGridAdapter
import jp.raltetro.dokonokoapp.post.view.PostsListFragment
import jp.raltetro.dokonokoapp.post.view.PostsPagerActivity
import jp.raltetro.dokonokoapp.search.view.SearchActivity
import jp.raltetro.dokonokoapp.usecase.allposts.presenter.AllPostsPresenter
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.wrapContent

class AllPostsFragment : PostsListFragment() {
    init {
        presenter = AllPostsPresenter()
        adapter = PostsGridAdapter(presenter as PostsViewPresenter)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding with clipToPadding off leaves a gap above the first row while still letting
        // rows scroll up through the padded area.
        listView?.recyclerView?.let {
            it.setPadding(0, it.context.dimen(R.dimen.grid_top_padding), 0, 0)
            it.clipToPadding = false
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        presenter.viewRestored(this, savedInstanceState)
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

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The presenter's save hook takes a non-null Bundle, so nothing is saved when the
        // framework passes null.
        outState?.let {
            presenter.viewSaveInstanceState(it)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_all_posts, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.search -> {
                openSearchView()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Non-null only while the button is attached to frameView, so it doubles as the "is shown"
     * flag for showNew and hideNew.
     */
    private var newButton: ImageButton? = null

    override fun hideNew() {
        // Removes the button from whatever parent it was added to and clears the field, so a later
        // showNew builds a fresh one; a second call does nothing.
        newButton?.let {
            (it.parent as ViewGroup).removeView(it)
            newButton = null
        }
    }

    override fun showNew() {
        // Repeated calls while the button is already shown do nothing, so at most one button
        // exists.
        if (newButton == null) {
            val newButton = ImageButton(context)
            // RippleDrawable needs API 21, so older devices get the plain image with no touch
            // ripple.
            if (android.os.Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT) {
                newButton.setImageDrawable(RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(newButton.context, R.color.colorPrimaryDark)), ContextCompat.getDrawable(newButton.context, R.drawable.raltetro_new), null))
            } else {
                newButton.imageResource = R.drawable.raltetro_new
            }
            newButton.backgroundColor = Color.TRANSPARENT
            newButton.id = R.id.new_button
            newButton.setOnClickListener {
                (presenter as AllPostsPresenter).onNewClick()

                // The button is removed 150 ms after the click rather than at once, giving the
                // click feedback time to show before it goes.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        hideNew()
                    }
                }, 150)
            }
            // The local val shadows the property, so the qualified name is needed to store it in
            // the field.
            this@AllPostsFragment.newButton = newButton

            frameView.addView(newButton, FrameLayout.LayoutParams(wrapContent, wrapContent).apply { gravity = Gravity.CENTER_HORIZONTAL })

            val anim = AnimationUtils.loadAnimation(context, R.anim.newpost)
            newButton.startAnimation(anim)
        }
    }

    override fun openPost(postId: Long) {
        val ids: LongArray
        with(adapter.items) {
            // Captures the ids of every loaded item in adapter order, e.g. items with ids 7, 3, 9
            // give [7, 3, 9]; tapping id 3 sends position 1, and an id not in the list gives -1.
            ids = LongArray(size, { this[it].postId })
        }
        startActivity(Intent(activity, AllPostsPagerActivity::class.java)
                .putExtra(PostsPagerActivity.EXTRA_POST_IDS, ids)
                .putExtra(PostsPagerActivity.EXTRA_POSITION, ids.indexOf(postId)))
    }

    private fun openSearchView() {
        startActivity(Intent(activity, SearchActivity::class.java))
    }
}
