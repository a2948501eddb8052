// Part of the Anko stand-in (see ../internals/AnkoInternals.kt): design-library builders, and the
// two listener classes that the app's own DesignListeners.kt registers.
package org.jetbrains.anko.design

import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.ankoView

inline fun ViewManager.floatingActionButton(init: FloatingActionButton.() -> Unit = {}): FloatingActionButton =
    ankoView({ FloatingActionButton(it) }, init)

inline fun ViewManager.tabLayout(init: TabLayout.() -> Unit = {}): TabLayout = ankoView({ TabLayout(it) }, init)

/** Registered by DesignListeners.kt; nothing in the app configures callbacks on it. */
class __ViewGroup_OnHierarchyChangeListener : ViewGroup.OnHierarchyChangeListener {
    override fun onChildViewAdded(parent: View?, child: View?) {}
    override fun onChildViewRemoved(parent: View?, child: View?) {}
}

/** Registered by DesignListeners.kt; nothing in the app configures callbacks on it. */
class __TabLayout_OnTabSelectedListener : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab?) {}
    override fun onTabUnselected(tab: TabLayout.Tab?) {}
    override fun onTabReselected(tab: TabLayout.Tab?) {}
}
