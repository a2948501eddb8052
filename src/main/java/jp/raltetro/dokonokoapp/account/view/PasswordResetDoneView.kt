/*
 * Shows a white panel with one line of text saying the password reset is done, centred in the
 * frame.
 */
package jp.raltetro.dokonokoapp.account.view

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class PasswordResetDoneView(context: Context): FrameLayout(context) {
    init {
        setBackgroundColor(Color.WHITE)
        textView {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent).apply {
                gravity = Gravity.CENTER
                // The 32dp bottom margin lifts the centred text slightly above the true middle,
                // and the 16dp side margins keep wrapped text off the edges.
                setMargins(dip(16), 0, dip(16), dip(32))
            }
            setText(R.string.password_reset_done)
        }
    }
}
