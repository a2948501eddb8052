// Stand-in for Anko (org.jetbrains.anko), which no registry serves: the view DSL that the app's
// screens are built with, written from the app's calls. Each builder creates the real Android view,
// runs its init block and adds the view to its parent, to an AnkoContext or to an Activity.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext

object AnkoInternals {
    fun <T : View> addView(manager: ViewManager, view: T) = when (manager) {
        is ViewGroup -> manager.addView(view)
        is AnkoContext<*> -> manager.addView(view, null)
        else -> throw IllegalArgumentException("$manager is neither a ViewGroup nor an AnkoContext")
    }

    fun <T : View> addView(context: Context, view: T) {
        if (context is Activity) context.setContentView(view)
    }

    fun getContext(manager: ViewManager): Context = when (manager) {
        is ViewGroup -> manager.context
        is AnkoContext<*> -> manager.ctx
        else -> throw IllegalArgumentException("$manager is neither a ViewGroup nor an AnkoContext")
    }
}
