/*
 * Lets the user pick a pet's age as whole years and months, starting from a birth date, and
 * reports the chosen age back as a Date. The companion factory stores the birth date in the
 * fragment arguments as epoch millis. onCreateDialog reads it back, turns it into starting values
 * for the two Anko-built pickers, and on OK passes years * 12 + months to DateFromAgeInMonths and
 * then to callback.
 */
package jp.raltetro.dokonokoapp.book.view

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.NumberPicker
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.DateFromAgeInMonths
import jp.raltetro.dokonokoapp.api.util.month
import jp.raltetro.dokonokoapp.api.util.year
import jp.raltetro.dokonokoapp.model.string.Resource
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.numberPicker
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4.UI
import java.util.Date

class PetAgePickerDialog : DialogFragment() {
    private val strings = Resource

    /**
     * Not saved in the arguments, so the caller must set it on each instance; while it is null, OK
     * reports nothing.
     */
    var callback: ((Date) -> Unit)? = null
    private lateinit var yearPicker: NumberPicker
    private lateinit var monthPicker: NumberPicker

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the fragment was built without instance(), which is the only code here
        // that sets the arguments.
        val def = Date(arguments!!.getLong(ARGS_DEFAULT_BIRTH_DATE))
        val now = Date()
        val v = UI {
            linearLayout {
                gravity = Gravity.CENTER

                yearPicker = numberPicker {
                    wrapSelectorWheel = false
                    minValue = 0
                    maxValue = 30
                    // Only the year difference is used here; the day of the month is ignored. For
                    // example, born in November three years ago gives 3 here, and the month step
                    // below corrects this to 2 years 4 months.
                    value = now.year() - def.year()
                }.lparams(wrapContent, wrapContent)
                textView(strings.loadString(R.string.book_edit_year)) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                }.lparams(wrapContent, wrapContent) {
                    setMargins(dip(8), 0, dip(8), 0)
                }
                monthPicker = numberPicker {
                    wrapSelectorWheel = false
                    minValue = 0
                    maxValue = 11
                    var m = now.month() - def.month()
                    // A negative month difference borrows one year
                    if (m < 0) {
                        // Relies on yearPicker already being assigned earlier in this layout
                        // block.
                        yearPicker.value = yearPicker.value - 1
                        m += 12
                    }
                    value = m
                }.lparams(wrapContent, wrapContent)
                textView(strings.loadString(R.string.book_edit_month)) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                }.lparams(wrapContent, wrapContent) {
                    setMargins(dip(8), 0, dip(8), 0)
                }
                layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            }
        }.view
        // The OK handler reads both pickers when it is clicked, so it uses whatever the user last
        // scrolled to.
        return AlertDialog.Builder(activity)
                .setTitle(strings.loadString(R.string.book_edit_age))
                .setPositiveButton(strings.loadString(R.string.ok)) { dialog, which ->
                    callback?.invoke(DateFromAgeInMonths(yearPicker.value * 12 + monthPicker.value))
                }
                .setNegativeButton(strings.loadString(R.string.cancel)) { dialog, which ->
                }
                .setView(v)
                .create()
    }

    companion object {
        private val ARGS_DEFAULT_BIRTH_DATE = "defaultBirthDate"
        fun instance(birthDate: Date?): PetAgePickerDialog {
            val instance = PetAgePickerDialog()
            val args = Bundle()
            // A null birth date falls back to the current time, so both pickers start at 0.
            args.putLong(ARGS_DEFAULT_BIRTH_DATE, (birthDate ?: Date()).time)
            instance.arguments = args
            return instance
        }
    }
}
