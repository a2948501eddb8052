/*
 * Converts between Date values and Exif date text of the form year:month:day hour:minute:second,
 * parsing with the default locale and formatting with the US locale.
 */
package jp.raltetro.dokonokoapp.photo.model

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Exif形式の日付フォーマット
 */
val EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss"

/**
 * Exif形式の日付読み込み
 */
@Throws(ParseException::class)
fun String.exifDate(): Date {
    val dateFormatter = SimpleDateFormat(EXIF_DATE_FORMAT, Locale.getDefault())
   return dateFormatter.parse(this)
}

/**
 * Exif形式で日付書き込み
 */
fun Date.exifString(): String {
    return SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US).format(this)
}
