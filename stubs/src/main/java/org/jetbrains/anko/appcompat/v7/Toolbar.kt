// Part of the Anko stand-in (see ../../internals/AnkoInternals.kt): the support Toolbar.
package org.jetbrains.anko.appcompat.v7

import android.content.Context
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.ankoView
import org.jetbrains.anko.wrapContent

/**
 * A Toolbar whose lparams give a child Toolbar.LayoutParams, defaulting to wrapContent; the two
 * resource properties throw when read.
 */
open class _Toolbar(ctx: Context) : Toolbar(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: Toolbar.LayoutParams.() -> Unit = {}): T {
        layoutParams = Toolbar.LayoutParams(width, height).apply(init)
        return this
    }
}

inline fun ViewManager.toolbar(init: _Toolbar.() -> Unit = {}): Toolbar = ankoView({ _Toolbar(it) }, init)
inline fun Context.toolbar(init: _Toolbar.() -> Unit = {}): Toolbar = ankoView({ _Toolbar(it) }, init)

var Toolbar.navigationIconResource: Int
    get() = throw UnsupportedOperationException("navigationIconResource has no getter")
    set(value) = setNavigationIcon(value)

var Toolbar.titleResource: Int
    get() = throw UnsupportedOperationException("titleResource has no getter")
    set(value) = setTitle(value)
