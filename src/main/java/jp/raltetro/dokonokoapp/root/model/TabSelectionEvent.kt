/*
 * Immutable value carrying a single TabId, read through its tab property.
 */
package jp.raltetro.dokonokoapp.root.model

class TabSelectionEvent(val tab: TabId)
