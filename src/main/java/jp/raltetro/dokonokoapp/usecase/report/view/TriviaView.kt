/*
 * Builds a vertical trivia panel with a centered caption image above a row that holds a
 * speech-balloon text box and a second image. Callers fill the balloon by passing a Trivia to
 * bindTrivia.
 */
package jp.raltetro.dokonokoapp.usecase.report.view

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Trivia
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class TriviaView(context: Context) : LinearLayout(context) {
    private var triviaText: TextView? = null

    init {
        orientation = VERTICAL

        imageView {
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            imageResource = R.drawable.raltetro_report_trivia_caption
        }

        linearLayout {
            // The balloon is fixed at 232dp wide and grows in height with its text, with 12dp side
            // padding and 14dp top and bottom padding.
            triviaText = textView {
                backgroundResource = R.drawable.raltetro_report_trivia_balloon
                textSize = 15f
                setPadding(dip(12), dip(14), dip(12), dip(14))
            }.lparams(width = dip(232), height = wrapContent)

            imageView(R.drawable.raltetro_report_trivia_drwanwan) {
            }.lparams(width = wrapContent, height = wrapContent) {
                // The 18dp top margin sets this image lower than the balloon's top edge.
                topMargin = dip(18)
            }

            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dip(10)
                bottomMargin = dip(10)
            }
        }
    }

    fun bindTrivia(trivia: Trivia) {
        // This replaces the balloon text with the description. Init always assigns triviaText, so
        // the null check never skips the update.
        triviaText?.text = trivia.description
    }
}
