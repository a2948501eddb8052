/*
 * Dialog callback that ignores the dialog and does nothing.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.DialogInterface

internal object PostMenuNoopAction: (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
