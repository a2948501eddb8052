/*
 * Supplies the five pager pages as fragments, one per position, creating a new instance whenever
 * the state-saving adapter asks for a page.
 */
package jp.raltetro.dokonokoapp.root.view

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager

import jp.raltetro.dokonokoapp.usecase.allposts.view.AllPostsFragment
import jp.raltetro.dokonokoapp.usecase.area.view.AreaFragment
import jp.raltetro.dokonokoapp.usecase.home.view.HomeFragment
import jp.raltetro.dokonokoapp.usecase.report.view.ReportFragment
import jp.raltetro.dokonokoapp.usecase.timeline.view.TimelineFragment

class MainPagerAdapter(
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm) {

    /**
     * Must match the positions handled in getItem; any position from 5 upward throws.
     */
    override fun getCount(): Int = 5

    override fun getItem(position: Int): Fragment? =
        when (position) {
            0 -> AllPostsFragment()
            1 -> ReportFragment()
            2 -> TimelineFragment()
            3 -> AreaFragment()
            4 -> HomeFragment()
            else -> throw IllegalStateException("getItem: out of bounds")
        }

    /**
     * Returning POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
     * so pages are rebuilt.
     */
    override fun getItemPosition(`object`: Any?): Int = POSITION_NONE

    /**
     * instantiateItem returns the fragment the adapter still holds at that position, otherwise it
     * builds one through getItem.
     */
    fun findFragmentAtPisition(vp: ViewPager, position: Int): Fragment =
        instantiateItem(vp, position) as Fragment
}
