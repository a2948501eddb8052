/*
 * Anchors a RelativeLayout child below the given toolbar through its view id, so the toolbar needs
 * an id assigned.
 */
package jp.raltetro.dokonokoapp.post.view

import android.support.v7.widget.Toolbar
import android.widget.RelativeLayout

// Layout params block used while building PostComposeActivity
internal class ComposeRelativeBelowToolbar(private val toolbar: Toolbar)
    : (RelativeLayout.LayoutParams) -> Unit {

    override fun invoke(params: RelativeLayout.LayoutParams) {
        params.addRule(RelativeLayout.BELOW, toolbar.id)
    }
}
