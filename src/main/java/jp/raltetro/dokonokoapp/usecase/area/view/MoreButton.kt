/*
 * Builds a "see more" control entirely in code. A frame holds one vertical column with an image
 * above a small text label, the column is centered in the frame, and a ripple is added to the
 * frame itself.
 */
package jp.raltetro.dokonokoapp.usecase.area.view

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class MoreButton(
    context: Context
) : FrameLayout(context) {

    init {
        verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            imageView {
                setImageResource(R.drawable.raltetro_view_more_button)
            }.lparams(wrapContent, wrapContent)

            textView {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
                setText(R.string.see_more)
            }.lparams(wrapContent, wrapContent) {
                // An 8dp top margin keeps the label apart from the image.
                setMargins(0, dip(8), 0, 0)
            }
            val params = FrameLayout.LayoutParams(
                wrapContent,
                wrapContent
            ).apply {
                // Centers the column in the frame on both axes.
                gravity = Gravity.CENTER
            }
            layoutParams = params
        }
        this.addRipple()
    }
}
