/*
 * Shows posts as swipeable pages in a modal screen, starting from the post ids and position passed
 * in the intent, and forwards each lifecycle step to the abstract presenter. The adapter reports
 * an effectively endless page count, so pages past the known ids are built with a null id. When
 * the user reaches the last known page, the activity either slides back to it if the presenter
 * reports the list as ended, or calls onBlankPage, and more ids can then be appended through
 * addItems.
 */
package jp.raltetro.dokonokoapp.post.view

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager

import jp.raltetro.dokonokoapp.post.presenter.PostsPagerPresenter
import jp.raltetro.dokonokoapp.view.ModalActivity

import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4.viewPager

abstract class PostsPagerActivity : ModalActivity() {
    companion object {
        val EXTRA_POST_IDS = "postIds"
        val EXTRA_POSITION = "position"
    }

    protected abstract var presenter: PostsPagerPresenter

    private lateinit var pager: ViewPager
    private lateinit var adapter: PagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        frameLayout {
            pager = viewPager {
                // FragmentStatePagerAdapter needs the pager to have a view id to attach its
                // fragments.
                id = 3331
            }.lparams(matchParent, matchParent)
        }
        adapter = PagerAdapter(supportFragmentManager).apply {
            ids = intent.getLongArrayExtra(EXTRA_POST_IDS).toList()
        }
        pager.adapter = adapter
        pager.currentItem = intent.getIntExtra(EXTRA_POSITION, 0)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                when {
                    // True for the last known page and any blank page after it; with 5 ids,
                    // positions 4, 5, 6 and so on all match.
                    adapter.ids.size - 1 <= position -> when {
                        presenter.isEnded -> { backToLast() }
                        else -> { presenter.onBlankPage() }
                    }
                }
            }
        })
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

    /**
     * List.last() throws if no ids have been loaded.
     */
    fun getLastId() = adapter.ids.last()

    fun addItems(list: List<Long>) {
        // Builds a new list rather than mutating the old one.
        adapter.ids += list
        adapter.notifyDataSetChanged()
    }

    fun backToLast() {
        pager.setCurrentItem(adapter.ids.size - 1, true)
    }

    private class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        var ids = listOf<Long>()
        /**
         * Lets the user always swipe past the known ids onto a blank page.
         */
        override fun getCount() = Int.MAX_VALUE
        override fun getItem(position: Int) = PostFragment.instance(if (position < ids.size) ids[position] else null)
        /**
         * Makes the pager rebuild every page after notifyDataSetChanged, so a blank page gets its
         * post once new ids arrive.
         */
        override fun getItemPosition(obj: Any?) = POSITION_NONE
    }

}
