/*
 * Shows a QR code for a book URL passed in through the intent, under a title bar with a close
 * button and above the book's cover icon and name. onCreate builds the screen with Anko's layout
 * DSL and stores the QR image, icon and name views in fields as it goes. It then reads the extras
 * and creates a ViewModel, whose draw passes bitmap generation to DefaultDispatch.async and fills
 * those fields' views in the second callback. So the views must be built before draw is called.
 * When the window gains focus, layoutIfNeeded pulls the icon up if the name label sits too near
 * the bottom.
 */
package jp.raltetro.dokonokoapp.book.view

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.module.qrcode.QRCodeGenerator
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch
import jp.raltetro.dokonokoapp.usecase.bookcenter.view.BookCenterBackgroundView
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import jp.raltetro.dokonokoapp.view.util.addCircleRipple
import jp.raltetro.dokonokoapp.view.util.progress
import jp.raltetro.dokonokoapp.view.util.toPixel
import org.jetbrains.anko.*

class BookQRCodeActivity : AppCompatActivity() {
    companion object {
        val EXTRA_BOOK_URL = "bookURL"
        val EXTRA_BOOK_NAME = "bookName"
        val EXTRA_BOOK_TYPE = "bookType"
        val EXTRA_USER_NAME = "username"
        val EXTRA_BOOK_ICON_URL = "bookIconURL"
        val EXTRA_PET_GENDER = "petGender"
        /**
         * Used both as the generator's output size and as the image view's width and height, so
         * the bitmap and its view match.
         */
        private val QRCODE_SIZE_PX = 234.toPixel()
        /**
         * Base icon margin; layoutIfNeeded always computes from this constant, so repeated focus
         * changes do not shrink the margin step by step.
         */
        private val BOOK_ICON_TOP_MARGIN_PX = 77.toPixel()
    }

    // Set in onCreate and kept only in this field; the ViewModel refers back to the activity only
    // through a WeakReference.
    private var viewModel: ViewModel? = null
    // These three view fields stay null until onCreate's layout block runs, which is why every use
    // goes through a safe call.
    private var bookNameTextView: TextView? = null
    private var qrImageView: ImageView? = null
    private var bookIconImageView: BookCoverIconImageView? = null

    // The activity getter dereferences the weak reference with !!, so draw or its callback throws
    // if the activity has already been collected.
    class ViewModel(private val activityRef: WeakReference<BookQRCodeActivity>, private val url: String, private val bookInfo: BookInfo) {
        private val activity: BookQRCodeActivity
            get() = activityRef.get()!!
        /**
         * Built eagerly when the ViewModel is constructed, from the URL and the fixed pixel size.
         */
        private val generator = QRCodeGenerator(url, QRCODE_SIZE_PX)

        data class BookInfo(val bookName: String, val bookType: String, val userName: String?, val bookIconURL: String?, val petGender: String?)

        /**
         * Turns the progress indicator on, then turns it off in the completion callback after the
         * views are filled.
         */
        fun draw() {
            activity.progress(true)
            DefaultDispatch.async(
                    {
                        generator.output
                    },
                    { bitmap ->
                        with(activity) {
                            bookNameTextView?.text = bookInfo.bookName
                            bookIconImageView?.setIcon(bookInfo.bookType, bookInfo.bookIconURL)
                            // A null bitmap leaves the QR view empty, but the progress indicator
                            // is still turned off below.
                            bitmap?.let {
                                qrImageView?.setImageBitmap(it)
                            }
                        }
                        activity.progress(false)
                    }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (21 <= Build.VERSION.SDK_INT) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        frameLayout {
            val backgroundView = BookCenterBackgroundView(context)
            backgroundView.verticalLayout {
                linearLayout {
                    imageButton {
                        this.addCircleRipple()
                        padding = context.dip(16)
                        setOnClickListener {
                            finish()
                        }
                        setImageResource(R.drawable.raltetro_close)
                    }.lparams(wrapContent, wrapContent)
                    textView {
                        textColor = Color.BLACK
                        setTypeface(Typeface.DEFAULT_BOLD)
                        gravity = Gravity.CENTER_HORIZONTAL
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                        setText(R.string.qr_code_title)
                    }.lparams(matchParent, wrapContent) {
                        setMargins(context.dip(8), 0, context.dip(56), 0)
                    }
                    gravity = Gravity.CENTER_VERTICAL
                }.lparams(matchParent, wrapContent)
                imageView {
                    qrImageView = this
                }.lparams(QRCODE_SIZE_PX, QRCODE_SIZE_PX) {
                    // Puts the QR code roughly near the screen's middle, less 24dp. For example,
                    // with a height of 1600, a QR size of 700 and 3px per dip: 800 - 700 + 60 -
                    // 132 = 28. A result of zero or less falls back to 20dp.
                    topMargin = ((ScreenInfo.height / 2) - (QRCODE_SIZE_PX)) + context.dip(20) - context.dip(44)
                    if (topMargin <= 0) {
                        topMargin = context.dip(20)
                    }
                }
                addView(BookCoverIconImageView(context).apply {
                    bookIconImageView = this
                }.lparams(wrapContent, wrapContent) {
                    topMargin = BOOK_ICON_TOP_MARGIN_PX
                })
                textView {
                    bookNameTextView = this
                    textColor = Color.BLACK
                    setTypeface(Typeface.DEFAULT_BOLD)
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    gravity = Gravity.CENTER_HORIZONTAL
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
                }.lparams(matchParent, wrapContent) {
                    topMargin = context.dip(17)
                }

            }.lparams(matchParent, matchParent)

            addView(backgroundView)
            backgroundView.lparams(matchParent, matchParent)
        }

        // Handed to the ViewModel so the activity is held only weakly.
        val activityRef = WeakReference(this)
        // These three extras are declared non-null, so a missing one fails at this assignment;
        // user name, icon URL and gender may be null.
        val bookURL: String = intent.getStringExtra(EXTRA_BOOK_URL)
        val bookName: String = intent.getStringExtra(EXTRA_BOOK_NAME)
        val bookType: String = intent.getStringExtra(EXTRA_BOOK_TYPE)
        val username = intent.getStringExtra(EXTRA_USER_NAME)
        val bookIconURL = intent.getStringExtra(EXTRA_BOOK_ICON_URL)
        val petGender = intent.getStringExtra(EXTRA_PET_GENDER)
        viewModel = ViewModel(activityRef, bookURL, ViewModel.BookInfo(bookName, bookType, username, bookIconURL, petGender))
        viewModel?.draw()
    }

    // Runs when focus is gained, after layout, so the views' bottom positions are real measured
    // values.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            layoutIfNeeded()
        }
    }

    // Moves the book icon up when the name label would reach too close to the bottom of the screen.
    private fun layoutIfNeeded() {
        val contentFrameLayout = findViewById<View>(android.R.id.content)

        bookNameTextView?.let { nameTextView ->
            val bookIconImageMaxBottom = contentFrameLayout.bottom - dip(24)
            // Example: content bottom 1800 and 24dp = 72 give a limit of 1728. A label bottom of
            // 1760 overshoots by 32, so the icon margin becomes the base minus 32.
            if (bookIconImageMaxBottom <= nameTextView.bottom) {
                (bookIconImageView?.layoutParams as ViewGroup.MarginLayoutParams).topMargin = BOOK_ICON_TOP_MARGIN_PX - (nameTextView.bottom - bookIconImageMaxBottom)
            }
        }
    }
}
