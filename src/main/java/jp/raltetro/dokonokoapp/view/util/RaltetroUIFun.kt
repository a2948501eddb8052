/*
 * Extension helpers for common screen chores. A full-size progress overlay is inflated into an
 * activity or view group and later removed. Because the overlay is looked up by R.id.progress,
 * showing it twice adds it only once. Other helpers show a snackbar, read the status bar height,
 * show or hide the keyboard, and build scroll listeners that fire at either end of a list.
 */
package jp.raltetro.dokonokoapp.view.util

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.PopupActivity

/**
 * Touch blocking has two modes: a silent no-op click listener on the overlay consumes taps on it,
 * or FLAG_NOT_TOUCHABLE makes the whole window ignore touches.
 */
fun Activity.progress(
    show: Boolean,
    ignoreTouch: Boolean = true,
    disableClickListener: Boolean = false) {
    var progress = findViewById<View>(R.id.progress)
    if (show) {
        if (progress == null) {
            val inflater = getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            progress = inflater.inflate(R.layout.progress, null)
            addContentView(progress, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            // These options apply only when the overlay is newly created, so a later show call
            // with other options changes nothing.
            if (ignoreTouch) {
                if (disableClickListener) {
                    progress.also {
                        it.isSoundEffectsEnabled = false
                        it.setOnClickListener {}
                    }
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            }
        }
    } else if (!show && progress != null) {
        (progress.parent as ViewGroup).removeView(progress)
        // The flag is cleared on every hide, even when the click-listener mode never set it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}

/**
 * A PopupActivity always uses the click-listener mode, so its window stays touchable.
 */
fun PopupActivity.progress(
    show: Boolean,
    ignoreTouch: Boolean = true) {
    (this as Activity).progress(show, ignoreTouch, true)
}

fun Activity.snack(message: String) {
    Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
        .setAction("OK", { })
        .show()
}

fun Activity.statusBarHeight(): Int {
    val rect = Rect()
    window.decorView.getWindowVisibleDisplayFrame(rect)
    // The visible display frame starts below the status bar, so its top offset gives the bar's
    // height.
    return rect.top
}

fun ViewGroup.progress(show: Boolean) {
    var progress = findViewById<View>(R.id.progress)
    if (show) {
        if (progress == null) {
            val inflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            progress = inflater.inflate(R.layout.progress, null)
            addView(progress, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    } else if (!show && progress != null) {
        (progress.parent as ViewGroup).removeView(progress)
    }
}

fun View.showKeyboard() {
    this.requestFocus()
    // The keyboard request runs 200 ms after focus is requested, through the application context's
    // input method manager.
    Handler().postDelayed({
        val im = RaltetroApp.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        im.showSoftInput(this, 0)
    }, 200);
}

fun View.hideKeyboard() {
    val im = RaltetroApp.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
    im.hideSoftInputFromWindow(this.windowToken, 0)
}

fun RecyclerView.scrollToBottomListener(exec: () -> Unit): RecyclerView.OnScrollListener {
    return object: RecyclerView.OnScrollListener() {
        override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
            val lm = r.layoutManager as LinearLayoutManager
            // Requires a LinearLayoutManager. With 20 items this fires once position 19 is
            // visible, and again on every later scroll event while it stays visible, so exec must
            // tolerate repeated calls.
            if (r.adapter.itemCount == lm.findLastVisibleItemPosition() + 1) {
                exec()
            }
        }
    }
}

fun RecyclerView.scrollToTopListener(exec: () -> Unit): RecyclerView.OnScrollListener {
    return object: RecyclerView.OnScrollListener() {
        override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
            val lm = r.layoutManager as LinearLayoutManager
            // Fires only once item 0 is fully on screen, and again on each scroll event while it
            // stays that way.
            val first = lm.findFirstCompletelyVisibleItemPosition()
            if (first == 0) {
                exec()
            }
        }
    }
}
