/*
 * A square-free FrameLayout tile stacks a gray-backed image, a single-line label and a yellow
 * rounded-corner frame, drawing them in the order they are added. Callers fill it through loadUrl,
 * clearImage and setText, which only forward to the two private child views.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.model.ScaleClass
import jp.raltetro.dokonokoapp.api.util.scaleUrlBy
import jp.raltetro.dokonokoapp.post.view.RoundedCornerFrameView
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textView

class HotPostImageView(context: Context) : FrameLayout(context) {

	// Consume all touches so the child views never receive them
	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean
	{ return true }

	private val urlImageView: URLImageView
	private val labelTextView: TextView;

	init {
		this.addRipple()
		urlImageView = URLImageView(AnkoInternals.getContext(this)).apply {
			backgroundColor = Color.GRAY
		}
		AnkoInternals.addView(this, urlImageView)

		// The Anko textView builder attaches the label to this layout itself, so no separate
		// addView call is needed.
		labelTextView =textView {
			backgroundColor = ContextCompat.getColor(context, R.color.bookCoverLabelBackground)
			setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.bookcenter_bookcover_label_font).toFloat())
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.raltetro_bookcenter_book_mini, 0, 0, 0)
			compoundDrawablePadding = dip(2)
			setPadding(dip(4), 0, dip(4), 0)
			singleLine = true
			gravity = Gravity.CENTER_VERTICAL
			// A fixed height with bottom gravity lays the label over the lower edge of the image
			// instead of below it.
			layoutParams = FrameLayout.LayoutParams(matchParent, dimen(R.dimen.bookcenter_bookcover_label_height)).apply {
				gravity = Gravity.BOTTOM
			}
		}

		// Added last, so the frame is drawn above both the image and the label.
		AnkoInternals.addView(this, RoundedCornerFrameView(AnkoInternals.getContext(this)).apply{
			coloredPaint = RoundedCornerFrameView.paint_yellow
		})
	}

	fun loadUrl(url: String?) {
		// A null url is passed on as null; any other url is first rewritten by scaleUrlBy for the
		// S720 scale.
		urlImageView.loadUrl(url?.scaleUrlBy(ScaleClass.S720))
	}

	fun clearImage() {
		urlImageView.clearImage()
	}

	fun setText(text: String?)
	{
		labelTextView.text = text
	}
}
