/*
 * Provides a full-width footer that centres either a spinning progress bar or a still image in the
 * same spot. The init block adds the Anko-built frame holding both views as this view's child.
 * setNoProgress then swaps which of the two is visible by looking each one up by id.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.wrapContent

class FooterProgressView(context: Context) : FrameLayout(context), AnkoComponent<FooterProgressView> {

    init {
        addView(createView(AnkoContext.create(context, this)))
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Sets vertical padding only and forces left and right padding to zero.
     */
    fun setPadding(top: Int, bottom: Int) {
        setPadding(0, top, 0, bottom)
    }

    override fun createView(ui: AnkoContext<FooterProgressView>): ViewGroup {
        return ui.frameLayout {
            progressBar {
                id = R.id.footer_progress_bar
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.CENTER_HORIZONTAL
            }

            imageView {
                id = R.id.footer_progress_pow
                visibility = View.INVISIBLE
                setImageResource(R.drawable.raltetro_pow)
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
    }

    fun setNoProgress(flag: Boolean) {
        // Depends on createView having run in init, so both ids exist among the children.
        val progressView: View = findViewById(R.id.footer_progress_bar)
        val powView: View = findViewById(R.id.footer_progress_pow)
        if (flag) {
            // INVISIBLE rather than GONE keeps the hidden view's space, so the footer height stays
            // the same when switching between the two.
            progressView.visibility = View.INVISIBLE
            powView.visibility = View.VISIBLE
        } else {
            progressView.visibility = View.VISIBLE
            powView.visibility = View.INVISIBLE
        }
    }
}
