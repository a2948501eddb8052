/*
 * Supplies a fixed header view for PostsViewAdapter: a full-width, 40dp-tall, centred
 * black-on-white label showing the liked-book header string in the app font size.
 */
package jp.raltetro.dokonokoapp.post.view

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource

class FavoritesHeaderComposer : PostsViewAdapter.HeaderComposer {

    override fun createHeader(parent: ViewGroup): View {
        return TextView(parent.context).apply {
            textResource = R.string.liked_book_header
            textColor = Color.BLACK
            backgroundColor = Color.WHITE
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
            gravity = Gravity.CENTER
            // Height is converted from dp to pixels with the parent's context, so it scales with
            // screen density.
            layoutParams = ViewGroup.LayoutParams(matchParent, parent.context.dip(40))
        }
    }
}
