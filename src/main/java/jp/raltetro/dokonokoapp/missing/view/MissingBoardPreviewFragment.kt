/*
 * Shows a read-only preview of a missing board model and passes every lifecycle step and the
 * submit tap to a presenter. The model goes into the fragment arguments through instance() and is
 * turned back into an object in onCreate, which builds the presenter before any view exists.
 * onCreateView builds the layout in code with Anko: a confirmation caption, a title bar, a board
 * preview and a submit button, all inside a scroll view. bind fills the title bar and the preview,
 * and it needs that layout to have been built first.
 */
package jp.raltetro.dokonokoapp.missing.view

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.missing.model.MissingBoardModel
import jp.raltetro.dokonokoapp.missing.presenter.MissingBoardPreviewPresenter
import jp.raltetro.dokonokoapp.view.RoundedButton

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.margin
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.parceler.Parcels

class MissingBoardPreviewFragment : Fragment() {

    companion object {
        /**
         * Key under which instance() stores the wrapped model and onCreate reads it back, so both
         * must use the same key.
         */
        private val ARG_MISSING = "missing"

        /**
         * Parcels.wrap makes the model parcelable, so the model stays in the arguments and can be
         * read again when the fragment is recreated.
         */
        fun instance(missing: MissingBoardModel): MissingBoardPreviewFragment {
            return MissingBoardPreviewFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_MISSING, Parcels.wrap(missing))
                }
            }
        }
    }

    private lateinit var presenter: MissingBoardPreviewPresenter
    private lateinit var preview: MissingBoardView
    private lateinit var titleBarTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments come only from instance(); a fragment built another way has null
        // arguments, and the !! throws here.
        val model = Parcels.unwrap<MissingBoardModel>(arguments!!.getParcelable(ARG_MISSING))
        presenter = MissingBoardPreviewPresenter(model)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return UI {
            scrollView {
                verticalLayout {
                    backgroundColor = ContextCompat.getColor(context, R.color.beige)
                    padding = dip(16)
                    gravity = Gravity.CENTER_HORIZONTAL
                    textView(R.string.missing_board_edit_confirm) {
                        // Anko's dimen returns whole pixels, so the size is given in PX to avoid
                        // scaling the value a second time.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                    }.lparams(wrapContent, wrapContent) {}
                    titleBarTextView = textView {
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                        singleLine = true
                        textColor = Color.BLACK
                        backgroundColor = ContextCompat.getColor(context, R.color.colorPrimary)
                        setPadding(dip(16), dip(8), dip(16), dip(8))
                    }.lparams(matchParent, wrapContent) {
                        setMargins(0, dip(16), 0, 0)
                    }
                    // MissingBoardView has no Anko builder, so it is added by hand and its layout
                    // params are set after adding.
                    preview = MissingBoardView(context).also { addView(it) }
                            .lparams(matchParent, wrapContent) {}
                    RoundedButton(context).apply {
                        textColor = ContextCompat.getColor(context, R.color.blue)
                        setPadding(dip(32), 0, dip(32), 0)
                        // The presenter is set in onCreate, which runs before the view exists, so
                        // it is ready by the time a tap can happen.
                        setOnClickListener { presenter.onSubmit() }
                        setText(R.string.missing_board_edit_done)
                    }.also { addView(it) }.lparams(wrapContent, wrapContent) {
                        margin = dip(16)
                    }
                }.lparams(matchParent, wrapContent)
            }
        }.view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.viewResumed()
    }

    override fun onPause() {
        super.onPause()
        presenter.viewPaused()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }

    /**
     * Writes to views that are set in onCreateView, so a call before that throws
     * UninitializedPropertyAccessException.
     */
    fun bind(data: MissingBoardModel) {
        titleBarTextView.text = data.name
        preview.bind(data)
    }
}
