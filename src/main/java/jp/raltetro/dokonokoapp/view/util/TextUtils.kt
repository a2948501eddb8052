/*
 * Turns matching parts of a TextView's text into clickable blue spans without underline, and finds
 * hashtags in strings; addHashTagLinks passes the shared hashtag pattern to addLinks.
 */
package jp.raltetro.dokonokoapp.view.util

import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import java.util.regex.Pattern

val REGEXP_HASHTAG = "#(w*[\u4e00-\u9fa0_\u3041-\u3093_\u30A1-\u30F4\u30FC\uff41-\uff5a\uff21-\uff3aa-zA-Z0-9]+|[a-zA-Z0-9_]+|[a-zA-Z0-9_]w*)"

/**
 * Returns every whole match, leading '#' included, in text order; a string with no match yields an
 * empty list.
 */
fun String.detectHashTags() : List<String> {
        val matcher = Pattern.compile(REGEXP_HASHTAG).matcher(this)
        val result = emptyList<String>().toMutableList()
        while (matcher.find()) {
            result.add(matcher.group())
        }
        return result.toList()
}

fun TextView.addLink(target: String, handler: () -> Unit) {
    val source = text
    val spannable = SpannableString(source)
    // Quoting makes target a literal, and only its first occurrence is linked; with no occurrence
    // the view is left untouched.
    val m = Pattern.compile(Pattern.quote(target)).matcher(source)
    if (m.find()) {
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(view: View?) {
                handler()
            }

            override fun updateDrawState(ds: TextPaint?) {
                // Set before super, which paints the text in linkColor and turns underlining on,
                // so the underline is cleared after it.
                ds?.linkColor = ContextCompat.getColor(RaltetroApp.context, R.color.blue)
                super.updateDrawState(ds)
                ds?.isUnderlineText = false
            }
        }, m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        text = spannable
        // Without this movement method, touches are not routed to the ClickableSpan.
        movementMethod = LinkMovementMethod.getInstance()
    }
}

fun TextView.addLinks(target: String, handler: (String) -> Unit) {
    val source = text
    val spannable = SpannableString(source)
    // Here target is a regular expression and every match gets its own span; the text is reset
    // even if nothing matched.
    val m = Pattern.compile(target).matcher(source)
    while (m.find()) {
        // Captured per match so each span hands its own text to the handler.
        val found = m.group()
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(view: View?) {
                handler(found)
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.linkColor = ContextCompat.getColor(RaltetroApp.context, R.color.blue)
                super.updateDrawState(ds)
                ds?.isUnderlineText = false
            }
        }, m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    }
    text = spannable
    movementMethod = LinkMovementMethod.getInstance()
}

fun TextView.addHashTagLinks(handler: (String) -> Unit) {
    this.addLinks(REGEXP_HASHTAG, handler)
}

/**
 * Only turns off long clicks; other routes to the copy and paste menu are not changed.
 */
fun TextView.disablePasteboard() {
    isLongClickable = false
}
