// Part of the Anko stand-in (see internals/AnkoInternals.kt): the view builders. Each creates the
// view, runs init on it and adds it to the receiver (a parent, an AnkoContext or an Activity).
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.VideoView
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Builders get a context wrapped in a ContextThemeWrapper only for a nonzero theme, and every
 * named builder here passes zero, so each uses the parent's context. The text and image overloads
 * set the text or resource first and then run the caller's init, so init can override it.
 * verticalLayout sets VERTICAL orientation in the factory, before init runs.
 */
fun wrapContextIfNeeded(context: Context, theme: Int): Context =
    if (theme == 0) context else android.view.ContextThemeWrapper(context, theme)

inline fun <T : View> ViewManager.ankoView(factory: (ctx: Context) -> T, theme: Int, init: T.() -> Unit): T {
    val view = factory(wrapContextIfNeeded(AnkoInternals.getContext(this), theme))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun <T : View> ViewManager.ankoView(factory: (ctx: Context) -> T, init: T.() -> Unit): T = ankoView(factory, 0, init)

inline fun <T : View> Context.ankoView(factory: (ctx: Context) -> T, theme: Int, init: T.() -> Unit): T {
    val view = factory(wrapContextIfNeeded(this, theme))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun <T : View> Context.ankoView(factory: (ctx: Context) -> T, init: T.() -> Unit): T = ankoView(factory, 0, init)

inline fun ViewManager.textView(init: TextView.() -> Unit = {}): TextView = ankoView({ TextView(it) }, init)
inline fun Context.textView(init: TextView.() -> Unit = {}): TextView = ankoView({ TextView(it) }, init)

inline fun ViewManager.imageView(init: ImageView.() -> Unit = {}): ImageView = ankoView({ ImageView(it) }, init)
inline fun Context.imageView(init: ImageView.() -> Unit = {}): ImageView = ankoView({ ImageView(it) }, init)

inline fun ViewManager.imageButton(init: ImageButton.() -> Unit = {}): ImageButton = ankoView({ ImageButton(it) }, init)
inline fun Context.imageButton(init: ImageButton.() -> Unit = {}): ImageButton = ankoView({ ImageButton(it) }, init)

inline fun ViewManager.editText(init: EditText.() -> Unit = {}): EditText = ankoView({ EditText(it) }, init)
inline fun Context.editText(init: EditText.() -> Unit = {}): EditText = ankoView({ EditText(it) }, init)

inline fun ViewManager.button(init: Button.() -> Unit = {}): Button = ankoView({ Button(it) }, init)
inline fun Context.button(init: Button.() -> Unit = {}): Button = ankoView({ Button(it) }, init)

inline fun ViewManager.view(init: View.() -> Unit = {}): View = ankoView({ View(it) }, init)
inline fun Context.view(init: View.() -> Unit = {}): View = ankoView({ View(it) }, init)

inline fun ViewManager.switch(init: Switch.() -> Unit = {}): Switch = ankoView({ Switch(it) }, init)
inline fun Context.switch(init: Switch.() -> Unit = {}): Switch = ankoView({ Switch(it) }, init)

inline fun ViewManager.seekBar(init: SeekBar.() -> Unit = {}): SeekBar = ankoView({ SeekBar(it) }, init)
inline fun Context.seekBar(init: SeekBar.() -> Unit = {}): SeekBar = ankoView({ SeekBar(it) }, init)

inline fun ViewManager.numberPicker(init: NumberPicker.() -> Unit = {}): NumberPicker = ankoView({ NumberPicker(it) }, init)
inline fun Context.numberPicker(init: NumberPicker.() -> Unit = {}): NumberPicker = ankoView({ NumberPicker(it) }, init)

inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit = {}): ProgressBar = ankoView({ ProgressBar(it) }, init)
inline fun Context.progressBar(init: ProgressBar.() -> Unit = {}): ProgressBar = ankoView({ ProgressBar(it) }, init)

inline fun ViewManager.webView(init: WebView.() -> Unit = {}): WebView = ankoView({ WebView(it) }, init)
inline fun Context.webView(init: WebView.() -> Unit = {}): WebView = ankoView({ WebView(it) }, init)

inline fun ViewManager.videoView(init: VideoView.() -> Unit = {}): VideoView = ankoView({ VideoView(it) }, init)
inline fun Context.videoView(init: VideoView.() -> Unit = {}): VideoView = ankoView({ VideoView(it) }, init)

inline fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit = {}): _FrameLayout = ankoView({ _FrameLayout(it) }, init)
inline fun Context.frameLayout(init: _FrameLayout.() -> Unit = {}): _FrameLayout = ankoView({ _FrameLayout(it) }, init)

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout = ankoView({ _LinearLayout(it) }, init)
inline fun Context.linearLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout = ankoView({ _LinearLayout(it) }, init)

inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}): _RelativeLayout = ankoView({ _RelativeLayout(it) }, init)
inline fun Context.relativeLayout(init: _RelativeLayout.() -> Unit = {}): _RelativeLayout = ankoView({ _RelativeLayout(it) }, init)

inline fun ViewManager.scrollView(init: _ScrollView.() -> Unit = {}): _ScrollView = ankoView({ _ScrollView(it) }, init)
inline fun Context.scrollView(init: _ScrollView.() -> Unit = {}): _ScrollView = ankoView({ _ScrollView(it) }, init)

inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout = ankoView({ _LinearLayout(it).apply { orientation = android.widget.LinearLayout.VERTICAL } }, init)
inline fun Context.verticalLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout = ankoView({ _LinearLayout(it).apply { orientation = android.widget.LinearLayout.VERTICAL } }, init)

inline fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit = {}): TextView = textView { setText(text); init() }
inline fun ViewManager.textView(text: Int, init: TextView.() -> Unit = {}): TextView = textView { setText(text); init() }
inline fun ViewManager.imageView(imageResource: Int, init: ImageView.() -> Unit = {}): ImageView = imageView { setImageResource(imageResource); init() }
inline fun ViewManager.imageButton(imageResource: Int, init: ImageButton.() -> Unit = {}): ImageButton = imageButton { setImageResource(imageResource); init() }
inline fun ViewManager.button(text: CharSequence?, init: Button.() -> Unit = {}): Button = button { setText(text); init() }

inline fun Context.textView(text: CharSequence?, init: TextView.() -> Unit = {}): TextView = textView { setText(text); init() }
inline fun Context.textView(text: Int, init: TextView.() -> Unit = {}): TextView = textView { setText(text); init() }
inline fun Context.imageView(imageResource: Int, init: ImageView.() -> Unit = {}): ImageView = imageView { setImageResource(imageResource); init() }
inline fun Context.imageButton(imageResource: Int, init: ImageButton.() -> Unit = {}): ImageButton = imageButton { setImageResource(imageResource); init() }
inline fun Context.button(text: CharSequence?, init: Button.() -> Unit = {}): Button = button { setText(text); init() }

