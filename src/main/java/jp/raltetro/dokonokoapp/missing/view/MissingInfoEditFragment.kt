/*
 * Builds a scrollable form for a missing-person report's date, place, situation, correspondence
 * and contact, and passes every user action to a MissingInfoEditPresenter, which pushes state back
 * through update() and the button setters. The arguments carry a Parceler-wrapped
 * EditingMissingInfo and a standalone flag. The presenter is created in onViewCreated, after the
 * views exist, so every listener below assumes it is already set by the time the user interacts.
 * Lifecycle callbacks and activity results are relayed to the presenter. Date entry chains a date
 * picker into a time picker under one dialog tag, and onPause removes whichever dialog holds that
 * tag.
 */
package jp.raltetro.dokonokoapp.missing.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng

import java.util.Date

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.formatForMissingBoard
import jp.raltetro.dokonokoapp.map.view.RaltetroMapView
import jp.raltetro.dokonokoapp.missing.model.EditingMissingInfo
import jp.raltetro.dokonokoapp.missing.presenter.MissingInfoEditPresenter
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.view.DatePickerDialogFragment
import jp.raltetro.dokonokoapp.view.KeyValueTextView
import jp.raltetro.dokonokoapp.view.RoundedButton
import jp.raltetro.dokonokoapp.view.TimePickerDialogFragment
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import jp.raltetro.dokonokoapp.view.util.hideKeyboard

import org.jetbrains.anko.*
import org.jetbrains.anko.support.v4.UI

class MissingInfoEditFragment: Fragment() {

    companion object {
        /**
         * The data is wrapped with Parcels.wrap because the fragment reads it back with
         * Parcels.unwrap. Leaving standalone at false keeps the Next button and adds no options
         * menu.
         */
        fun instance(data: EditingMissingInfo, standalone: Boolean = false): MissingInfoEditFragment {
            val args = Bundle()
            args.putParcelable(ARGS_SOURCE_DATA, org.parceler.Parcels.wrap(data))
            args.putBoolean(ARGS_IS_STANDALONE, standalone)
            val f = MissingInfoEditFragment()
            f.arguments = args
            return f
        }

        private const val ARGS_SOURCE_DATA = "sourceData"
        private const val ARGS_IS_STANDALONE = "isStandalone"

        /**
         * These limits only drive the remaining-count labels, which show the limit minus the
         * current length, so 240 typed characters display 10; this class enforces no cap itself.
         */
        internal const val LIMIT_SITUATION_COUNT = 250
        internal const val LIMIT_CORRESPONDENCE_COUNT = 250
        internal const val LIMIT_CONTACT_COUNT = 250

        /**
         * The date and time pickers share this tag, so onPause can find whichever one is showing
         * with a single lookup.
         */
        private const val DIALOG_FRAGMENT_TAG = "MissingInfoEditDialogFragmentTag"
    }

    lateinit var dateEditText: KeyValueTextView

    lateinit var placeEditText: KeyValueTextView

    lateinit var placeMapContainer: FrameLayout
    lateinit var situationEditText: KeyValueTextView
    lateinit var situationCountTextView: TextView
    lateinit var correspondenceEditText: KeyValueTextView
    lateinit var correspondenceCountTextView: TextView
    lateinit var contactEditText: KeyValueTextView
    lateinit var contactCountTextView: TextView
    lateinit var nextButton: RoundedButton

    lateinit var presenter: MissingInfoEditPresenter

    val strings = Resource

    /**
     * Stays null until update() first receives a complete location; after that the same view is
     * reused and only recentred.
     */
    private var placeMapView: RaltetroMapView? = null

    private var isStandalone: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This reads arguments without a null check, so the fragment must be built through
        // instance(), which always sets them.
        isStandalone = arguments.getBoolean(ARGS_IS_STANDALONE, false)
        if (isStandalone) {
            // 単独表示では完了メニューを出すので OptionMenu が必要
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return UI {
            frameLayout {
                backgroundColor = Color.WHITE
                scrollView {
                    verticalLayout {
                        // The container takes focus itself, so initial focus lands here and not on
                        // the first editable field.
                        isFocusable = true
                        isFocusableInTouchMode = true
                        requestFocus()

                        padding = dip(8)

                        textView {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                            padding = dip(8)
                            setText(R.string.missing_board_edit_header)
                        }.lparams(width = matchParent, height = wrapContent)

                        // The date field is read-only; taps go to the presenter, and its value
                        // changes only through update().
                        dateEditText = KeyValueTextView(context, true).apply {
                            setTitle(strings.loadString(R.string.missing_board_edit_date))
                            setPlaceholder(strings.loadString(R.string.missing_board_edit_date_placeholder))
                            setIsEditable(false)
                            setOnClickListener { presenter.onEditMissingDate() }
                        }.also {
                            addView(it)
                        }.lparams(width = matchParent, height = wrapContent)

                        placeEditText = KeyValueTextView(context, true).apply {
                            setTitle(strings.loadString(R.string.missing_board_edit_place))
                            setPlaceholder(strings.loadString(R.string.missing_board_edit_place_placeholder))
                            setIsEditable(false)
                            setOnClickListener { presenter.onEditMissingPlace() }
                        }.also {
                            addView(it)
                        }.lparams(width = matchParent, height = wrapContent)

                        // The map fills the width inside the 8dp padding at a 16:9 ratio. For
                        // example, a 1080 px screen at density 3 loses 24 px per side, giving 1032
                        // px wide and 1032 / 16 * 9 = 580.5, truncated to 580 px high.
                        val mapWidth = ScreenInfo.width - paddingLeft - paddingRight
                        val mapHeight = (mapWidth.toFloat() / 16f * 9f).toInt()

                        // The container starts GONE with a centred pin image; update() inserts the
                        // map at child index 0, so the pin draws on top of it.
                        placeMapContainer = frameLayout {
                            imageView {
                                imageResource = R.drawable.raltetro_map_pin
                            }.lparams {
                                gravity = Gravity.CENTER
                            }
                            visibility = View.GONE
                        }.lparams(width = mapWidth, height = mapHeight)

                        frameLayout {
                            situationEditText = KeyValueTextView(context, true).apply {
                                setTitle(strings.loadString(R.string.missing_board_edit_situation))
                                setPlaceholder(strings.loadString(R.string.missing_board_edit_situation_placeholder))
                                // On each change the counter is refreshed first, then the full
                                // text is sent to the presenter.
                                setOnTextChangeListener {
                                    situationCountTextView.text = "${LIMIT_SITUATION_COUNT - it.length}"
                                    presenter.onEditingSituation(it.toString())
                                }
                            }.also {
                                addView(it)
                            }.lparams(width = matchParent, height = wrapContent)

                            // The listener above reads this label, which is assigned only here, so
                            // no text change may fire before this line runs.
                            situationCountTextView = textView {
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                                textColor = Color.GRAY
                                text = LIMIT_SITUATION_COUNT.toString()
                            }.lparams {
                                gravity = Gravity.RIGHT
                                setMargins(0, dip(8), dip(8), 0)
                            }
                        }.lparams(width = matchParent, height = wrapContent) {
                            setMargins(0, dip(16), 0, 0)
                        }

                        frameLayout {
                            correspondenceEditText = KeyValueTextView(context, true).apply {
                                setTitle(strings.loadString(R.string.missing_board_edit_correspondence))
                                setPlaceholder(strings.loadString(R.string.missing_board_edit_correspondence_placeholder))
                                setOnTextChangeListener {
                                    correspondenceCountTextView.text = "${LIMIT_CORRESPONDENCE_COUNT - it.length}"
                                    presenter.onEditingCorrespondence(it.toString())
                                }
                            }.also {
                                addView(it)
                            }.lparams(width = matchParent, height = wrapContent)

                            correspondenceCountTextView = textView {
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                                textColor = Color.GRAY
                                text = LIMIT_CORRESPONDENCE_COUNT.toString()
                            }.lparams {
                                gravity = Gravity.RIGHT
                                setMargins(0, dip(8), dip(8), 0)
                            }
                        }.lparams(width = matchParent, height = wrapContent) {
                            setMargins(0, dip(16), 0, 0)
                        }

                        frameLayout {
                            contactEditText = KeyValueTextView(context, true).apply {
                                setTitle(strings.loadString(R.string.missing_board_edit_contact))
                                setPlaceholder(strings.loadString(R.string.missing_board_edit_contact_placeholder))
                                setOnTextChangeListener {
                                    contactCountTextView.text = "${LIMIT_CONTACT_COUNT - it.length}"
                                    presenter.onEditingContact(it.toString())
                                }
                            }.also {
                                addView(it)
                            }.lparams(width = matchParent, height = wrapContent)

                            contactCountTextView = textView {
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                                textColor = Color.GRAY
                                text = LIMIT_CONTACT_COUNT.toString()
                            }.lparams {
                                gravity = Gravity.RIGHT
                                setMargins(0, dip(8), dip(8), 0)
                            }
                        }.lparams(width = matchParent, height = wrapContent) {
                            setMargins(0, dip(16), 0, 0)
                        }

                        // The Next button shows in the normal flow and is hidden in standalone
                        // mode, where the done menu item takes its place.
                        nextButton = RoundedButton(context).apply {
                            setPadding(dip(32), 0, dip(32), 0)
                            setOnClickListener {
                                (this@UI.view).hideKeyboard()
                                presenter.onNext()
                            }
                            setText(R.string.missing_board_edit_next)
                        }.also {
                            addView(it)
                        }.lparams(width = wrapContent, height = wrapContent) {
                            gravity = Gravity.CENTER_HORIZONTAL
                            margin = dip(16)
                        }
                    }.lparams(width = matchParent, height = wrapContent)
                }.lparams(width = matchParent, height = matchParent)
            }
        }.view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The data is restored from the same key and wrapper that instance() used. The presenter
        // receives this fragment in viewCreated so it can call update() and the other view
        // methods.
        val sourceData = org.parceler.Parcels.unwrap<EditingMissingInfo>(arguments.getParcelable(ARGS_SOURCE_DATA))
        presenter = MissingInfoEditPresenter(sourceData)
        presenter.viewCreated(this)
        if (isStandalone) {
            nextButton.visibility = View.GONE
        }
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
        // Any picker still open at pause is removed rather than kept, so its callback cannot
        // deliver a date after the fragment has paused.
        val fm = activity.supportFragmentManager
        val fragment = fm.findFragmentByTag(DIALOG_FRAGMENT_TAG)
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit()
        }
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only standalone mode called setHasOptionsMenu, so the done item, and with it the
        // R.id.done branch below, exists only then.
        if (isStandalone) {
            inflater.inflate(R.menu.menu_done, menu)
        } else {
            super.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.done -> {
                // In standalone mode, finishing editing is handed to the presenter from here
                // instead of from the Next button.
                presenter.onDoneEditing()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result is forwarded unfiltered with its request code, and the presenter decides
        // which results it handles.
        presenter.onReceiveResult(requestCode, resultCode, data)
    }

    /**
     * A null date clears the date field. A null situation, correspondence or contact leaves that
     * field unchanged instead. The place and map change only when latitude, longitude and place
     * are all non-null; otherwise they keep their previous state.
     */
    fun update(info: EditingMissingInfo) {
        if (info.missingDate != null) {
            dateEditText.setValue(info.missingDate!!.formatForMissingBoard())
        } else {
            dateEditText.setValue(null)
        }
        if (info.latitude != null && info.longitude != null && info.place != null) {
            placeEditText.setValue(info.place)
            // The first complete location creates the map and reveals its container; later calls
            // only recentre the existing map.
            if (placeMapView != null) {
                placeMapView!!.setCenter(LatLng(info.latitude!!.toDouble(), info.longitude!!.toDouble()))
            } else {
                placeMapContainer.visibility = View.VISIBLE
                placeMapView = createMapView(LatLng(info.latitude!!.toDouble(), info.longitude!!.toDouble()))
                placeMapContainer.addView(placeMapView, 0)
            }
        }
        if (info.situation != null) {
            situationEditText.setValue(info.situation)
        }
        if (info.correspondence != null) {
            correspondenceEditText.setValue(info.correspondence)
        }
        if (info.contact != null) {
            contactEditText.setValue(info.contact)
        }
    }

    /**
     * The chosen date is passed to showTimePicker, so the presenter receives a value only after
     * both pickers finish.
     */
    fun showDatePicker(date: Date?) {
        DatePickerDialogFragment.instance(date).apply {
            callback = { showTimePicker(it) }
        }.show(activity.supportFragmentManager, DIALOG_FRAGMENT_TAG)
    }

    fun setNextButtonHidden(hidden: Boolean) {
        nextButton.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    fun setNextButtonEnabled(enabled: Boolean) {
        nextButton.isEnabled = enabled
    }

    /**
     * This reads the presenter, so it can be called only after onViewCreated has assigned it.
     */
    fun getModifiedData(): EditingMissingInfo = presenter.modifiedInfo

    private fun showTimePicker(date: Date) {
        TimePickerDialogFragment.instance(date).apply {
            // The time picker's result is the final date handed to the presenter.
            callback = { presenter.onFinishEditingMissingDate(it) }
        }.show(activity.supportFragmentManager, DIALOG_FRAGMENT_TAG)
    }

    /**
     * The lite map is driven by hand with onCreate(null) and onResume(), because the fragment
     * never forwards its own lifecycle callbacks to this view. Centring and
     * setAreaDistanceMeter(2000) are issued inside start.
     */
    private fun createMapView(latLng: LatLng): RaltetroMapView {
        return RaltetroMapView
                .createLiteMapView(context)
                .apply {
                    layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
                    onCreate(null)
                    onResume()
                    start {
                        setCenter(latLng)
                        setAreaDistanceMeter(2000)
                    }
                }
    }

    /**
     * Whether back navigation is allowed is decided by the presenter, so this too requires
     * onViewCreated to have run.
     */
    fun canBack(): Boolean = presenter.canBack()
}
