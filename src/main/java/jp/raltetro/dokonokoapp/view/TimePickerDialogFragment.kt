/*
 * Shows a 24-hour time picker for a date passed as epoch milliseconds in the fragment arguments.
 * When a time is picked, it keeps that date's year, month and day, combines them with the chosen
 * hour and minute, and passes the result to callback. Build it through instance so the arguments
 * exist; a null date means the current time.
 */
package jp.raltetro.dokonokoapp.view

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import java.util.Calendar
import java.util.Date
import jp.raltetro.dokonokoapp.api.util.day
import jp.raltetro.dokonokoapp.api.util.hour
import jp.raltetro.dokonokoapp.api.util.minute
import jp.raltetro.dokonokoapp.api.util.month
import jp.raltetro.dokonokoapp.api.util.year

class TimePickerDialogFragment : DialogFragment() {
    companion object {
        private val ARG_DATE = "date"

        fun instance(date: Date? = null): TimePickerDialogFragment {
            val fragment = TimePickerDialogFragment()
            val args = Bundle()
            args.putLong(TimePickerDialogFragment.ARG_DATE, (date ?: Date()).time)
            fragment.arguments = args
            return fragment
        }
    }

    var callback: ((Date) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val date = Date(arguments.getLong(TimePickerDialogFragment.ARG_DATE))
        val year = date.year()
        // Calendar.set expects a zero-based month, so one is subtracted here.
        val month = date.month() - 1
        val day = date.day()
        val hour = date.hour()
        val minute = date.minute()

        return TimePickerDialog(
            activity,
            TimePickerDialog.OnTimeSetListener { _, h, m ->
                val cal = Calendar.getInstance()
                cal.set(year, month, day, h, m)
                // If callback is still null when the user confirms, the chosen time is dropped.
                callback?.invoke(cal.time)
            },
            hour, minute, true)
    }
}
