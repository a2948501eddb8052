/*
 * Tab identifiers, declared in the same order as the navigation entries.
 */
package jp.raltetro.dokonokoapp.root.model

enum class TabId {
    ALLPOSTS,
    TODAY,
    TIMELINE,
    AREA,
    HOME
}
