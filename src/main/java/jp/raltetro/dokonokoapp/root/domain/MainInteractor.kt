/*
 * Maps navigation menu resource ids to NavigationItem.Data values, so callers get an enum instead
 * of a raw id.
 */
package jp.raltetro.dokonokoapp.root.domain

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.root.model.NavigationItem

class MainInteractor {

    private val navigationItemRepository = NavigationItem()

    /**
     * Only five ids are matched; any other id throws IllegalStateException through error(), so
     * each new menu entry needs its own branch here.
     */
    fun menuItem(menuId: Int): NavigationItem.Data = when (menuId) {
        R.id.root_navigation_all_posts -> NavigationItem.Data.ALL_POSTS
        R.id.root_navigation_book_center -> NavigationItem.Data.TODAY
        R.id.root_navigation_timeline -> NavigationItem.Data.TIMELINE
        R.id.root_navigation_area -> NavigationItem.Data.AREA
        R.id.root_navigation_home -> NavigationItem.Data.HOME
        else -> error("undefined menu id.")
    }
}
