/*
 * Shows a vertical list of missing entries for an area, one tappable row per Missing, or a centred
 * placeholder text when the list is empty. bindMissings clears the container and rebuilds every
 * row, so each call replaces the earlier content. Each row is a MissingView that puts an icon
 * beside stacked text lines and sends taps to the presenter. The presenter is read only at tap
 * time, so setPresenter may be called before or after binding.
 */
package jp.raltetro.dokonokoapp.usecase.area.view

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.formatForMissingBoard
import jp.raltetro.dokonokoapp.model.Missing
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.area.presenter.AreaPresenter
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple

import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.wrapContent

class AreaMissingsView(context: Context) : LinearLayout(context) {

    /**
     * Null until setPresenter is called; the tap handlers read it only when a row is clicked, so
     * taps before then are silently ignored.
     */
    private var presenter: AreaPresenter? = null

    init {
        orientation = LinearLayout.VERTICAL
        // Shows the placeholder at once so the view is never blank before the first bindMissings
        // call.
        setNoMissings()
    }

    fun setPresenter(p: AreaPresenter) {
        presenter = p
    }

    fun bindMissings(missings: List<Missing>) {
        // Clears every old row or placeholder first, so repeated calls replace the list instead of
        // adding to it.
        removeAllViews()
        if (missings.isEmpty()) {
            setNoMissings()
        } else {
            // One fresh MissingView per entry, in list order; rows are not reused between binds.
            missings.forEach { missing ->
                MissingView(context).also {
                    it.bind(missing)
                    it.setOnClickListener {
                        // The lambda captures this row's missing, so each row reports its own
                        // entry to the presenter.
                        presenter?.onMissingTap(missing)
                    }
                    addView(it)
                }
            }
        }
    }

    private fun setNoMissings() {
        removeAllViews()
        addView(TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            padding = context.dip(20)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
            text = context.getText(R.string.area_missings_none)
            gravity = Gravity.CENTER
        })
    }

    /**
     * One row: a 128dp square icon on the left with name, date, place, weight and length stacked
     * to its right, each placed BELOW the one before by id, and the situation text spanning below
     * the icon.
     */
    private class MissingView(context: Context) : RelativeLayout(context) {

        private val strings = Resource

        private lateinit var imageView: URLImageView

        private lateinit var nameTextView: TextView

        private lateinit var dateTextView: TextView

        private lateinit var placeTextView: TextView

        private lateinit var weightTextView: TextView

        private lateinit var lengthTextView: TextView

        private lateinit var situationTextView: TextView

        init {
            padding = context.dip(8)

            addView(URLImageView(context).also {
                // The ids let the RelativeLayout rules of the sibling views refer to this image;
                // each row is its own RelativeLayout, so the same ids repeat across rows without
                // clashing.
                it.id = R.id.missing_image_view
                it.layoutParams =
                        RelativeLayout.LayoutParams(context.dip(128), context.dip(128))
                        .apply { setMargins(0, 0, context.dip(8), 0) }
                imageView = it
            })
            addView(TextView(context).also {
                it.id = R.id.missing_name_text_view
                it.textSize = 16F
                // The name is kept to one line and cut with an ellipsis at the end, so a long name
                // cannot push the date line down.
                it.singleLine = true
                it.ellipsize = TextUtils.TruncateAt.END
                it.padding = context.dip(4)
                it.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                    .apply { addRule(RIGHT_OF, R.id.missing_image_view) }
                nameTextView = it
            })
            addView(TextView(context).also {
                it.id = R.id.missing_date_text_view
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font_min).toFloat())
                it.singleLine = true
                it.padding = context.dip(4)
                it.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                    .apply {
                        addRule(RIGHT_OF, R.id.missing_image_view)
                        addRule(BELOW, R.id.missing_name_text_view)
                    }
                dateTextView = it
            })
            addView(TextView(context).also {
                it.id = R.id.missing_place_text_view
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font_min).toFloat())
                it.singleLine = true
                it.padding = context.dip(4)
                it.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                    .apply {
                        addRule(RIGHT_OF, R.id.missing_image_view)
                        addRule(BELOW, R.id.missing_date_text_view)
                    }
                placeTextView = it
            })
            addView(TextView(context).also {
                it.id = R.id.missing_weight_text_view
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font_min).toFloat())
                it.singleLine = true
                it.padding = context.dip(4)
                it.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                    .apply {
                        addRule(RIGHT_OF, R.id.missing_image_view)
                        addRule(BELOW, R.id.missing_place_text_view)
                    }
                weightTextView = it
            })
            addView(TextView(context).also {
                it.id = R.id.missing_length_text_view
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font_min).toFloat())
                it.singleLine = true
                it.padding = context.dip(4)
                it.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                    .apply {
                        addRule(RIGHT_OF, R.id.missing_image_view)
                        addRule(BELOW, R.id.missing_weight_text_view)
                    }
                lengthTextView = it
            })
            addView(TextView(context).also {
                it.id = R.id.missings_situation_text_view
                // Unlike the other lines this text is not single-line, so a long situation wraps
                // and makes the row taller.
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.app_font).toFloat())
                it.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                    .apply {
                        addRule(BELOW, R.id.missing_image_view)
                        setMargins(0, context.dip(8), 0, context.dip(8))
                    }
                situationTextView = it
            })
            addRipple(false)
        }

        /**
         * Fills the row from one Missing; weight and length are written only when present, and
         * otherwise stay empty because each row is newly created per bind. Example: a weight of
         * 2500 becomes "2.5", put into the localised string with " kg" added after it.
         */
        fun bind(missing: Missing) {
            val book = missing.book
            imageView.loadUrl(book.iconUrl)
            nameTextView.text = book.name
            // weight is shown in kilograms (divided by 1000)
            if (book.weight != null) weightTextView.text =
                strings.loadString(R.string.missing_weight, (book.weight!!.toDouble() / 1000).toString()) + " kg"
            if (book.length != null) lengthTextView.text =
                strings.loadString(R.string.missing_length, book.length!!.toDouble().toInt().toString()) + " cm"
            dateTextView.text =
                strings.loadString(R.string.missing_date, missing.missingAt.formatForMissingBoard())
            placeTextView.text =
                strings.loadString(R.string.missing_place, missing.missingPlace)
            situationTextView.text = missing.situation
        }
    }
}
