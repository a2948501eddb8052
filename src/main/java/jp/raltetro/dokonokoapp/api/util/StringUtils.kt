package jp.raltetro.dokonokoapp.api.util

/**
 * Length in Unicode code points: a surrogate pair (for example an emoji) counts as one.
 */
fun String.countCodePoints(): Int = codePointCount(0, length)

@JvmName("countCodePointsOf")
fun countCodePoints(string: String): Int = string.countCodePoints()
