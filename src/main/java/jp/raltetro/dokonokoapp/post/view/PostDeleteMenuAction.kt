package jp.raltetro.dokonokoapp.post.view

import android.content.DialogInterface

internal class PostDeleteMenuAction(public val menu: PostMoreMenuListener) : (dialog: DialogInterface?) -> Unit {
    override fun invoke(dialog: DialogInterface?) {
        // The dialog may be null; it is never touched here.
        menu.owner.presenter.onClickDeletePost()
    }
}
