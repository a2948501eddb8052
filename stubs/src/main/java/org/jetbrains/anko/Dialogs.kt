// Part of the Anko stand-in (see internals/AnkoInternals.kt): toasts and alert dialogs.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
fun Context.longToast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }
fun Context.longToast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }

fun AnkoContext<*>.toast(message: Int): Toast = ctx.toast(message)
fun AnkoContext<*>.toast(message: CharSequence): Toast = ctx.toast(message)
/**
 * These fragment helpers use requireContext, which throws IllegalStateException when the fragment
 * is detached, whereas Anko's support-fragment toast goes through the fragment's activity.
 */
fun android.support.v4.app.Fragment.toast(message: Int): Toast = requireContext().toast(message)
fun android.support.v4.app.Fragment.toast(message: CharSequence): Toast = requireContext().toast(message)
fun android.support.v4.app.Fragment.longToast(message: Int): Toast = requireContext().longToast(message)
fun android.support.v4.app.Fragment.longToast(message: CharSequence): Toast = requireContext().longToast(message)

fun Context.alert(init: AlertDialogBuilder.() -> Unit): AlertDialogBuilder = AlertDialogBuilder(this).apply(init)

fun Context.alert(messageResource: Int, titleResource: Int? = null, init: (AlertDialogBuilder.() -> Unit)? = null): AlertDialogBuilder =
    AlertDialogBuilder(this).apply {
        titleResource?.let { title(it) }
        message(messageResource)
        init?.invoke(this)
    }

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertDialogBuilder.() -> Unit)? = null): AlertDialogBuilder =
    AlertDialogBuilder(this).apply {
        title?.let { title(it) }
        message(message)
        init?.invoke(this)
    }

/** Builds a real AlertDialog; a button's handler gets the dialog, and the default one dismisses it. */
class AlertDialogBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)
    private var dialog: AlertDialog? = null

    fun title(title: Int) { builder.setTitle(title) }
    fun title(title: CharSequence) { builder.setTitle(title) }
    fun message(message: Int) { builder.setMessage(message) }
    fun message(message: CharSequence) { builder.setMessage(message) }

    fun positiveButton(title: Int, handler: (DialogInterface) -> Unit = { it.dismiss() }) {
        builder.setPositiveButton(title) { dialog, _ -> handler(dialog) }
    }

    fun negativeButton(title: Int, handler: (DialogInterface) -> Unit = { it.dismiss() }) {
        builder.setNegativeButton(title) { dialog, _ -> handler(dialog) }
    }

    fun onCancel(callback: () -> Unit) {
        builder.setOnCancelListener { callback() }
    }

    fun show(): AlertDialogBuilder {
        dialog = builder.create().apply { show() }
        return this
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
