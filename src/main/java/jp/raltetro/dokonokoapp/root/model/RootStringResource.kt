/*
 * Maps each navigation entry to a string resource ID and returns the text loaded by
 * Resource.loadString.
 */
package jp.raltetro.dokonokoapp.root.model

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource

object RootStringResource {
    fun titleOf(item: NavigationItem.Data): String =
        Resource.loadString(
            when (item) {
                NavigationItem.Data.ALL_POSTS -> R.string.root_navigation_title_all_posts
                NavigationItem.Data.TODAY -> R.string.root_navigation_title_today
                NavigationItem.Data.TIMELINE -> R.string.root_navigation_title_timeline
                NavigationItem.Data.AREA -> R.string.root_navigation_title_area
                NavigationItem.Data.HOME -> R.string.root_navigation_title_home
            }
        )
}
