/*
 * Builds a vertical poem card from two stacked frames: a decorative panel with two drawables and
 * two vertical text views for the poem and a name line, then a square photo panel sized from the
 * screen width. The init block creates every child and stores the poem, name and photo views in
 * private fields. bindPoem later fills those fields from a Poem, and updateFont restyles only the
 * poem text. Taps on the photo panel reach the caller through clickListener.
 */
package jp.raltetro.dokonokoapp.usecase.report.view

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.model.ScaleClass
import jp.raltetro.dokonokoapp.api.util.scaleUrlBy
import jp.raltetro.dokonokoapp.model.Poem
import jp.raltetro.dokonokoapp.model.font.FontLoader
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.post.view.RoundedCornerFrameView
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import jp.raltetro.dokonokoapp.view.vertical.VerticalTextView
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class PoemView(context : Context) : LinearLayout(context) {
    private var poemText : VerticalTextView? = null
    private var nameText : VerticalTextView? = null
    private var imageView : URLImageView? = null

    /**
     * Read at tap time, so it can be set after construction; while null, taps do nothing.
     */
    var clickListener : (() -> Unit)? = null

    init {
        orientation = VERTICAL

        // canvas of reading
        frameLayout {
            imageView {
                setImageResource(R.drawable.raltetro_report_poem_ocha)
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.CENTER_HORIZONTAL
            }

            imageView {
                setImageResource(R.drawable.raltetro_report_poem_caption)
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.RIGHT
                setMargins(0, dip(48), dip(16), 0)
            }

            poemText = ankoView({ VerticalTextView(it) }, theme = 0) {
                setFontSize(dip(22))
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.CENTER_HORIZONTAL
                setMargins(0, dip(50), 0, 0)
            }

            nameText = ankoView({ VerticalTextView(it) }, theme = 0) {
                setFontSize(dip(12))
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.BOTTOM
                setMargins(dip(40), dip(72), 0, 0)
            }

            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        // drawing view of photo
        val imageLengthSide = ScreenInfo.width - dip(40)
        // The side is the screen width minus dip(40), which matches the 20dp left and right
        // margins set below, so the square fills the remaining width; a 1080px screen at density 3
        // gives 1080 - 120 = 960px.
        frameLayout {
            imageView = ankoView({ URLImageView(it) }, theme = 0) {

            }.lparams(matchParent, matchParent)

            // Transparent overlay above the photo, so the ripple and the click cover the whole
            // image.
            frameLayout {
                this.addRipple()
                setOnClickListener {
                    clickListener?.invoke()
                }
            }.lparams(matchParent, matchParent)

            // Added last, so its yellow frame is drawn above both the photo and the ripple.
            ankoView({ RoundedCornerFrameView(it) }, theme = 0) {
                coloredPaint = RoundedCornerFrameView.paint_yellow
            }.lparams(matchParent, matchParent)

            layoutParams = LinearLayout.LayoutParams(imageLengthSide, imageLengthSide).apply {
                setMargins(dip(20), dip(20), dip(20), dip(28))
            }
        }
    }

    fun bindPoem(poem : Poem) {
        poemText?.apply {
            // Both ASCII and ideographic spaces become line breaks, so each phrase gets its own
            // vertical column; a null comment leaves the text null.
            text = poem.pageComment?.replace(' ', '\n')?.replace('\u3000', '\n')
        }
        nameText?.apply {
            // A missing region state or an empty book list puts an empty string into the format.
            text = Resource.loadString(
                    R.string.report_poem_name_format, poem.user?.region?.state ?: "",
                    poem.books?.firstOrNull()?.name ?: "")
        }
        imageView?.apply {
            loadUrl(poem.imageURL?.scaleUrlBy(ScaleClass.S720))
        }
    }

    fun updateFont() {
        // The name text keeps its own font.
        poemText?.setFont(FontLoader.fontFile?.toString())
    }
}
