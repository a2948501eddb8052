package jp.raltetro.dokonokoapp.post.view

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

// Layout params block used while building PostComposeActivity
internal class ComposeLinearTopMargin2(private val layout: _LinearLayout)
    : (LinearLayout.LayoutParams) -> Unit {

    override fun invoke(params: LinearLayout.LayoutParams) {
        // Top margin is 1dp in pixels for this display; the other three margins are zero.
        params.setMargins(0 /* left */, layout.context.dip(1) /* top */, 0 /* right */, 0 /* bottom */)
    }
}
