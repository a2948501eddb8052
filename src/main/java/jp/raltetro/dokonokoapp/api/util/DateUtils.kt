/*
 * Extension functions turn a Date into display text, an age string, a UTC API timestamp or its
 * calendar fields, and build a Date a given number of months back. The field getters each read a
 * fresh default-zone Calendar and feed the age, relative-time and month-offset logic, while
 * display strings come from Resource and Android's DateFormat and DateUtils.
 */
package jp.raltetro.dokonokoapp.api.util

import android.text.format.DateFormat
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource

/**
 * Buckets whole seconds elapsed: 150 seconds gives the minute format with 2, and 7200 gives the
 * hour format with 2. A future date has a negative count and, like anything a day or older, falls
 * through to formatInYear.
 */
fun Date.formatRelative(): CharSequence {
    val now = Date()
    val pastSec = (now.time - this.time) / 1000
    return when (pastSec) {
        in 0..59 -> {
            Resource.loadString(R.string.post_date_now)
        }
        in 60..3599 -> {
            Resource.loadString(R.string.post_date_minute_format, pastSec / 60)
        }
        in 3600..86399 -> {
            Resource.loadString(R.string.post_date_hour_format, pastSec / 3600)
        }
        else -> {
            this.formatInYear()
        }
    }
}

fun Date.formatInYear(): CharSequence {
    val now = Date()
    return when {
        // If the default language is not Japanese, the platform formatter is used and shows the
        // year only when it differs from the current one; otherwise the app's own patterns apply.
        Locale.JAPAN.language != Locale.getDefault().language -> {
            val flag = if (now.year() != this.year()) {
                DateUtils.FORMAT_SHOW_YEAR
            } else {
                DateUtils.FORMAT_NO_YEAR
            }
            DateUtils.formatDateTime(RaltetroApp.context, this.time, DateUtils.FORMAT_SHOW_DATE or flag)
        }
        now.year() != this.year() -> {
            DateFormat.format(Resource.loadString(R.string.post_date_year_format), this)
        }
        else -> {
            DateFormat.format(Resource.loadString(R.string.post_date_format), this)
        }
    }
}

/**
 * 誕生日をもとに、現在の年齢を算出します
 */
fun Date.ageFromBirthDate(): String {
    val now = Date()
    // Example: now is month 3 day 10 and the birth date is month 5 day 20, three calendar years
    // earlier. Month starts at -2 and drops to -3 because the day is not yet reached, then a year
    // is borrowed, giving 2 years 9 months.
    var year = now.year() - this.year()
    var month = now.month() - this.month()

    // 生まれた日が当月に来ていない or 本日が誕生日だが、生まれた時間が現在の時間よりも後であれば
    // 1カ月引く
    val dayDiff = now.day() - this.day()
    if (dayDiff < 0) {
        month--
    } else if (dayDiff == 0) {
        // 当日の誕生日報告にも対応する
        if (now.secondOfDay() - this.secondOfDay() < 0) {
            month--
        }
    }
    if (month < 0) {
        // 今年の誕生月をまだ迎えていない
        if (year > 0) {
            year--
            month += 12
        } else {
            // 生まれてすぐの赤ちゃんの場合はゼロスタートにする
            year = 0
            month = 0
        }
    }

    // 1歳以上なら年と月で表示する
    return if (year > 0) {
        Resource.loadQuantityString(R.plurals.age_year_format, year, year) +
                Resource.loadString(R.string.age_separator) +
                Resource.loadQuantityString(R.plurals.age_month_format, month, month)
    } else {
        Resource.loadQuantityString(R.plurals.age_month_format, month, month)
    }
}

fun Date.formatForWebAPI(): String {
    // The Z is a literal, so it is correct only because the zone is fixed to UTC on the next line.
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(this)
}

fun Date.formatForMissingBoard(): String {
    return "${DateFormat.getLongDateFormat(RaltetroApp.context).format(this)} ${DateFormat.getTimeFormat(RaltetroApp.context).format(this)}"
}

fun Date.year(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar.get(Calendar.YEAR)
}

fun Date.month(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Calendarの月は0始まりなので、+1します
    return calendar.get(Calendar.MONTH) + 1
}

fun Date.day(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar.get(Calendar.DAY_OF_MONTH)
}

fun Date.hour(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar.get(Calendar.HOUR_OF_DAY)
}

fun Date.minute(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar.get(Calendar.MINUTE)
}

fun Date.dayNameInWeek(): String {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // 英語の曜日名で取得
    return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)
}

/**
 * @return 当日の0時からの経過秒数を返します
 */
fun Date.secondOfDay(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar.get(Calendar.SECOND) + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
}


/**
 * 引数で渡された月数をもとに、現在の時間を基準としてその時点での［Date］を返します
 */
fun DateFromAgeInMonths(months: Int): Date {
    val now = Date()
    // Splits the offset into years and leftover months, and a month at or below zero wraps back.
    // For example, 14 months from current month 1 gives month -1, so 11, two years back.
    var year: Int = now.year() - (months / 12)
    var month: Int = now.month() - (months % 12)
    if (month <= 0) {
        month += 12
        year -= 1
    }
    var day = now.day()
    val hour = now.hour()
    val minute = now.minute()

    // 存在する日付が作成できるまで調整します
    while (true) {
        // Lenient parsing rolls a day past the month's end into the next month. Stepping the day
        // back one at a time stops on the target month's last day, so day 31 in a 30-day month
        // ends at 30.
        val adjusted = SimpleDateFormat("yyyy/M/d/H/m").parse("${year}/${month}/${day}/${hour}/${minute}")
        // 期待する月が設定されていれば正常にできている
        if (adjusted.month() == month) {
            return adjusted
        }
        // 1か月進んだか
        assert(adjusted.month() == month + 1)
        day--
    }
}
