/*
 * Holds the navigation entries; each entry resolves its display title through RootStringResource.
 */
package jp.raltetro.dokonokoapp.root.model

class NavigationItem {
    enum class Data() {
        ALL_POSTS,
        TODAY,
        TIMELINE,
        AREA,
        HOME;

        fun getTitle() = RootStringResource.titleOf(this)
    }
}
