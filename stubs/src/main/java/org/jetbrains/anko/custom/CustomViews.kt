// Part of the Anko stand-in (see ../internals/AnkoInternals.kt): a builder for any view class.
package org.jetbrains.anko.custom

import android.content.Context
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.ankoView as build

/**
 * Forwards to org.jetbrains.anko.ankoView, with theme 0 in the two-argument forms.
 */
inline fun <T : View> ViewManager.ankoView(factory: (ctx: Context) -> T, theme: Int, init: T.() -> Unit): T = build(factory, theme, init)
inline fun <T : View> ViewManager.ankoView(factory: (ctx: Context) -> T, init: T.() -> Unit): T = build(factory, 0, init)
inline fun <T : View> Context.ankoView(factory: (ctx: Context) -> T, theme: Int, init: T.() -> Unit): T = build(factory, theme, init)
inline fun <T : View> Context.ankoView(factory: (ctx: Context) -> T, init: T.() -> Unit): T = build(factory, 0, init)
