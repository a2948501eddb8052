/*
 * Builds a fixed-size, centered popup window in code with Anko. The popup has a header holding a
 * close/back button and a title, and below it a content frame that serves as a stack of views.
 * Callers push views with addView, and the last child is the visible top. The header button pops
 * the top view while more than one remains and otherwise finishes the activity. Its icon switches
 * between back and close to match the stack depth.
 */
package jp.raltetro.dokonokoapp.view

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RelativeLayout

import jp.raltetro.dokonokoapp.R

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

open class PopupActivity : FragmentActivity() {

    private lateinit var contentView: ViewGroup
    private lateinit var closeButton: ImageButton
    /**
     * When false, the back key does nothing at all, neither popping views nor closing. The header
     * button still works.
     */
    var isBackAllowed = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        frameLayout {
            relativeLayout {
                background = ContextCompat.getDrawable(this@PopupActivity, R.drawable.raltetro_popup_view)
                // The bottom is padded by the popup_radius dimension, so the content frame ends
                // that far above the background's bottom edge.
                setPadding(0, 0, 0, dimen(R.dimen.popup_radius))

                relativeLayout {
                    // This id lets the content frame be placed with RelativeLayout.BELOW under
                    // this header.
                    id = R.id.popup_header_view

                    closeButton = imageButton {
                        imageResource = R.drawable.raltetro_close
                        backgroundColor = Color.TRANSPARENT
                    }.lparams(dimen(R.dimen.popup_header_button_size), dimen(R.dimen.popup_header_button_size)) {
                        margin = dimen(R.dimen.popup_header_button_margin)
                    }

                    textView("Raltetro") {
                        textSize = 18f
                    }.lparams(wrapContent, wrapContent) {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                }.lparams(matchParent, dimen(R.dimen.popup_header_height))

                // Children stay in the order they were added. topView and popViewFromStack treat
                // the last child as the top of the stack.
                contentView = frameLayout {
                }.lparams(matchParent, matchParent) {
                    addRule(RelativeLayout.BELOW, R.id.popup_header_view)
                }
            }.lparams(dimen(R.dimen.popup_width), dimen(R.dimen.popup_height)) {
                gravity = Gravity.CENTER
            }
        }

        closeButton.setOnClickListener {
            // With two or more views the button goes back one level. With one view or none it
            // finishes the activity.
            if (hasBackStack())
                popViewFromStack()
            else
                finish()
        }

        // アニメーション
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onPause() {
        super.onPause()
        // The fades are set again here so that leaving the activity also uses them.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onBackPressed() {
        if (!isBackAllowed) return
        if (hasBackStack())
            popViewFromStack()
        else
            super.onBackPressed()
    }

    fun addView(content: View) {
        pushViewToStack(content)
    }

    /**
     * Returns null when no view has been added yet.
     */
    fun topView(): View? {
        return if (contentView.childCount > 0) contentView.getChildAt(contentView.childCount - 1) else null
    }

    private fun hasBackStack(): Boolean {
        // True only with at least two children, so the first view is never popped. For example,
        // with 2 children back pops to 1, and the next press closes the popup.
        return 1 < contentView.childCount
    }

    private fun pushViewToStack(v: View) {
        contentView.addView(v)
        updateCloseButton()
    }

    private fun popViewFromStack() {
        // Expects at least one child; both callers check hasBackStack first.
        contentView.removeViewAt(contentView.childCount - 1)
        updateCloseButton()
    }

    private fun updateCloseButton() {
        // Runs after every push and pop so the icon matches the new depth.
        closeButton.imageResource = when(hasBackStack()) {
            true -> R.drawable.raltetro_back
            false -> R.drawable.raltetro_close
        }
    }

}
