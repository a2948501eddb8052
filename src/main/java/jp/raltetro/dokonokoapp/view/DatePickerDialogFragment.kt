/*
 * Shows a system date picker seeded from a stored date and reports the chosen day back as a Date
 * through callback. instance() stores the date in the arguments as epoch milliseconds.
 * onCreateDialog reads it back, seeds the picker and keeps the original hour and minute for the
 * result.
 */
package jp.raltetro.dokonokoapp.view

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import jp.raltetro.dokonokoapp.api.util.day
import jp.raltetro.dokonokoapp.api.util.hour
import jp.raltetro.dokonokoapp.api.util.minute
import jp.raltetro.dokonokoapp.api.util.month
import jp.raltetro.dokonokoapp.api.util.year
import java.util.Calendar
import java.util.Date

class DatePickerDialogFragment : DialogFragment() {

    companion object {

        private const val ARG_DATE = "date"

        fun instance(date: Date? = null): DatePickerDialogFragment {
            val fragment = DatePickerDialogFragment()
            val args = Bundle()
            // A null date falls back to the current moment.
            args.putLong(ARG_DATE, (date ?: Date()).time)
            fragment.arguments = args
            return fragment
        }
    }

    var callback: ((Date) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val date = Date(arguments!!.getLong(ARG_DATE))
        val pickerYear = date.year()
        // DatePickerDialog counts months from zero, so one is taken off here. The listener's
        // newMonth is already zero-based and goes to Calendar.set unchanged.
        val pickerMonth = date.month() - 1
        val pickerDay = date.day()
        val startHour = date.hour()
        val startMinute = date.minute()

        return DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener { _, newYear, newMonth, newDay ->
            val cal = Calendar.getInstance()
            // Year, month and day come from the picker, and hour and minute from the seeded date.
            // Seconds and milliseconds keep the current time's values from getInstance.
            cal.set(newYear, newMonth, newDay, startHour, startMinute)
            callback?.invoke(cal.time)
        }, pickerYear, pickerMonth, pickerDay)
    }
}
