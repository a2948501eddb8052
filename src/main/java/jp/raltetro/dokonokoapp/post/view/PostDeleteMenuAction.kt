/*
 * Dialog callback for a menu's delete entry; it reaches the presenter through menu.view and
 * ignores the dialog, which may be null.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.DialogInterface

internal class PostDeleteMenuAction(public val menu: MoreMenuAdapter) : (DialogInterface?) -> Unit {
    override fun invoke(dialog: DialogInterface?) {
        menu.view.presenter.onClickDeletePost()
    }
}
