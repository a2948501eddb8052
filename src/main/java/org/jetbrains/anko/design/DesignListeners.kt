/*
 * Lambda-style shortcuts for registering listeners on support design widgets.
 */
package org.jetbrains.anko.design

public fun android.support.design.widget.AppBarLayout.onOffsetChanged(l: (android.support.design.widget.AppBarLayout?, Int) -> Unit): Unit {
        // Adds rather than replaces, so repeated calls stack listeners.
        addOnOffsetChangedListener(l)
    }

public inline fun android.support.design.widget.CoordinatorLayout.onHierarchyChangeListener(init: __ViewGroup_OnHierarchyChangeListener.() -> Unit): Unit {
        val __a_onHierarchyChangeListener = __ViewGroup_OnHierarchyChangeListener()
        // The init block configures the new listener before it is installed, and the setter then
        // replaces any earlier listener.
        init(__a_onHierarchyChangeListener)
        setOnHierarchyChangeListener(__a_onHierarchyChangeListener)
    }

public inline fun android.support.design.widget.TabLayout.onTabSelectedListener(init: __TabLayout_OnTabSelectedListener.() -> Unit): Unit {
        val __a_onTabSelectedListener = __TabLayout_OnTabSelectedListener()
        init(__a_onTabSelectedListener)
        setOnTabSelectedListener(__a_onTabSelectedListener)
    }
