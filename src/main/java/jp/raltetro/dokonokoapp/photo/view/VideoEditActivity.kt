/*
 * Builds a square video editing screen in code with Anko: a toolbar with a next button, a square
 * frame that crops a scaled VideoView, a mute toggle, two mode tabs, and a seek bar for either the
 * trimming range or the cover frame. The source path comes either from an intent extra or, for
 * media shared into the app, from MediaIntentReceiver once it retrieves the file; setting it
 * starts preparing the VideoView. When preparation finishes, the MediaPlayer is kept, the preview
 * is fitted to the frame, and the trimming limits are derived from the duration. Seek bars, taps
 * and drags then update the range, the cover time and the preview margins. The public getters
 * expose these choices, and every lifecycle step is forwarded to the presenter.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.photo.domain.MediaIntentReceiver
import jp.raltetro.dokonokoapp.photo.presenter.VideoEditPresenter
import jp.raltetro.dokonokoapp.post.view.PostComposeActivity
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import kotlin.ranges.IntRange
import org.jetbrains.anko.appcompat.v7.toolbar
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.seekBar
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.videoView
import org.jetbrains.anko.wrapContent

class VideoEditActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent key for the source file path, read in onCreate only when the receiver does not
         * consume the intent.
         */
        val EXTRA_SRC_FILE: String = "srcFile"
        /**
         * Intent key for a boolean that defaults to true; when false, the trimming tab, range bar,
         * playback icon and tap and pan gestures are never built, and only cover mode is shown.
         */
        val EXTRA_TRIMMING: String = "trimming"
        val EXTRA_EXPORT_GALLERY: String = "exportGallery"

        /**
         * Longest allowed trimmed clip in ms; for a longer video the range bar's top limit is
         * scaled down so the bar cannot select more than this.
         */
        internal val TRIMMING_MAX_DURATION_MS: Int = 15 * 1000
        /**
         * Shortest trimmed clip in ms, turned into the range bar's bottom limit in onPrepared.
         */
        internal val TRIMMING_MIN_DURATION_MS: Int = 3 * 1000

        /**
         * Which tab is active, and so which seek bar is visible.
         */
        enum class Mode {
            TRIMMING,
            COVER
        }

        /**
         * Request code for the compose screen started in receiving mode; a RESULT_OK reply
         * finishes this activity too.
         */
        private val REQUEST_POST_RECEIVED_DATA = 5901
    }

    /**
     * Receives every lifecycle callback and the next-button press.
     */
    private val presenter = VideoEditPresenter()

    /** Contains the received media data, if the user has come from where data was sent to the application */
    private val mediaIntentReceiver = MediaIntentReceiver(MediaIntentReceiver.Type.VIDEO, WeakReference(this))
    /**
     * Set once the receiver consumes the launch intent; it makes showComposeView wait for a result
     * instead of just starting the compose screen.
     */
    private var receivingMode: Boolean = false

    /**
     * Whole video span in ms, 0..duration; stays 0..0 until onPrepared, so both seek bars map to 0
     * ms before then.
     */
    private var videoRange: IntRange = 0..0
    private var currentMode: Mode = Mode.COVER

    /* trimming part */
    private var trimmingRange: IntRange = videoRange
    /**
     * Null when trimming is disabled, which is why updateModeState uses safe calls on both
     * trimming views.
     */
    private var trimmingTextView: TextView? = null
    private var trimmingSeekBar: RangeSeekBar? = null

    /* cover frame part */
    private lateinit var coverFrameSeekBar: SeekBar
    private lateinit var coverFrameTextView: TextView

    /* media_player */
    private lateinit var preview: VideoView
    /**
     * Null until the VideoView is prepared; seek calls through it are skipped before then, and
     * panPreview does nothing.
     */
    private var mediaPlayer: MediaPlayer? = null

    private lateinit var audioMuteButton: ImageButton

    /**
     * lateinit, so reading sourceFilePath before the path is assigned in onCreate or the receiver
     * callback throws.
     */
    private lateinit var srcFilePath: String
    val sourceFilePath get() = srcFilePath
    /**
     * This reads true when the extra is absent, as onCreate does.
     */
    val doTrimming get() = intent.getBooleanExtra(EXTRA_TRIMMING, true)
    /**
     * Both bounds are inclusive ms values of the range selected on the trimming bar.
     */
    val trimmingStartMilliSecond get() = trimmingRange.start
    val trimmingEndMilliSecond get() = trimmingRange.last
    private var coverFrameMsec: Int = 0
    val coverFrameMilliSecond get() = coverFrameMsec
    private var muteAudio: Boolean = false
    /**
     * Inverse of the mute toggle, so audio is included until the mute button is pressed an odd
     * number of times.
     */
    val includesAudio get() = muteAudio.not()
    val exportGallery get() = intent.getBooleanExtra(EXTRA_EXPORT_GALLERY, false)
    /**
     * Fraction of the preview's width hidden to the left of the square frame; the left margin is
     * never positive after fitting or panning, so this is zero or more. For example, a 1920 px
     * wide preview with a -420 margin gives 0.21875.
     */
    val cropOffsetX get() = -(preview.layoutParams as ViewGroup.MarginLayoutParams).leftMargin / preview.width.toFloat()
    /**
     * Same as cropOffsetX but for the top margin against the preview height.
     */
    val cropOffsetY get() = -(preview.layoutParams as ViewGroup.MarginLayoutParams).topMargin / preview.height.toFloat()
    private var previewPanGestureDetector: GestureDetector? = null
    /**
     * Runs only while a trimmed preview plays, and stops it at the range end.
     */
    private var trimmingPreviewTimer: CountDownTimer? = null
    private var playbackImageView: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val trimming = intent.getBooleanExtra(EXTRA_TRIMMING, true)
        // Hides the status bar so the screen width is fully available for the square preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Used as the preview frame's height, which makes the frame a screenW square.
        val screenW = ScreenInfo.width
        val layout = verticalLayout {
            relativeLayout {
                toolbar {
                    id = R.id.toolbar
                    backgroundColor = ContextCompat.getColor(context, R.color.cameraBackground)
                    navigationIcon = ContextCompat.getDrawable(context, R.drawable.raltetro_back_white)
                    setNavigationOnClickListener {
                        finish()
                    }
                    button {
                        background = null
                        textColor = Color.WHITE
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font).toFloat())
                        setOnClickListener {
                            // The presenter decides what happens next; it may call
                            // showComposeView.
                            presenter.onNext()
                        }
                        padding = dip(16)
                        gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                        setText(R.string.next)
                    }.lparams(wrapContent, matchParent) { gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL }
                }.lparams(matchParent, wrapContent) {}
                frameLayout {
                    // Clips the oversized, margin-shifted VideoView to the square frame, so the
                    // visible area is the crop.
                    clipChildren = true
                    preview = videoView {}.lparams(matchParent, matchParent) {
                    }
                    if (trimming) {
                        playbackImageView = imageView {
                            imageResource = R.drawable.raltetro_video_preview_playback
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.CENTER
                        }
                    }
                    // Toggling only flips muteAudio, swaps the icon and shows a toast; it does not
                    // change playback volume.
                    audioMuteButton = imageButton {
                        background = null
                        setPadding(0, 0, dip(8), dip(8))
                        // On Lollipop and later the icon is wrapped in a ripple; older versions
                        // get the plain drawable.
                        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                            setImageDrawable(RippleDrawable(
                                ColorStateList.valueOf(ContextCompat.getColor(applicationContext, R.color.colorPrimaryDark)),
                                ContextCompat.getDrawable(applicationContext, R.drawable.raltetro_video_audio_on), null))
                        } else {
                            imageResource = R.drawable.raltetro_video_audio_on
                        }
                        setOnClickListener {
                            muteAudio = muteAudio.not()
                            var resId = R.drawable.raltetro_video_audio_on
                            if (muteAudio) resId = R.drawable.raltetro_video_audio_off
                            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                                setImageDrawable(RippleDrawable(
                                    ColorStateList.valueOf(ContextCompat.getColor(applicationContext, R.color.colorPrimaryDark)),
                                    ContextCompat.getDrawable(applicationContext, resId), null))
                            } else {
                                imageResource = resId
                            }
                            toast(if (muteAudio) R.string.sound_off else R.string.sound_on)
                        }
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.BOTTOM or Gravity.RIGHT
                    }
                }.lparams(matchParent, screenW) {
                    addRule(RelativeLayout.BELOW, R.id.toolbar)
                }
            }.lparams(matchParent, wrapContent)
            linearLayout {
                if (trimming) {
                    trimmingTextView = textView {
                        backgroundColor = ContextCompat.getColor(this@VideoEditActivity, R.color.videoEditActive)
                        setCompoundDrawablesWithIntrinsicBounds(
                            0, R.drawable.raltetro_video_edit_range, 0, 0)
                        compoundDrawablePadding = dip(8)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                        textColor = Color.WHITE
                        gravity = Gravity.CENTER
                        padding = dip(16)
                        setText(R.string.edit)
                        setOnClickListener {
                            changeMode()
                        }
                    }.lparams(0, wrapContent) {
                        weight = 1F
                    }
                }
                coverFrameTextView = textView {
                    backgroundColor = ContextCompat.getColor(this@VideoEditActivity, R.color.videoEditActive)
                    setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.raltetro_video_edit_cover, 0, 0)
                    compoundDrawablePadding = dip(8)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
                    textColor = Color.WHITE
                    gravity = Gravity.CENTER
                    padding = dip(16)
                    setText(R.string.coverframe)
                    // The cover tab is only clickable when a trimming tab exists to switch to.
                    if (trimming) {
                        setOnClickListener {
                            changeMode()
                        }
                    }
                }.lparams(0, wrapContent) {
                    weight = 1F
                }
            }.lparams(matchParent, wrapContent)
            frameLayout {
                backgroundColor = ContextCompat.getColor(this@VideoEditActivity, R.color.videoEditActive)
                if (trimming) {
                    // The listener treats the range bar's values as percentages of the duration:
                    // with a 20000 ms video, a top of 75 sets the end to 15000 ms, and a bottom of
                    // 10 sets the start to 2000 ms. The other end of trimmingRange is kept
                    // unchanged.
                    val trimmingSeekBar = RangeSeekBar(context)
                    trimmingSeekBar.setOnRangeChangeListener(
                        object : RangeSeekBar.OnRangeChangeListener {
                            override fun onChangeTopRange(top: Int, range: IntRange) {
                                trimmingRange =
                                    trimmingRange.start..((videoRange.last - videoRange.first) * (top / 100.0F)).toInt()
                                // Seeks the preview to the new end so the user sees the frame
                                // being chosen.
                                mediaPlayer?.seekTo(trimmingRange.last)
                            }

                            override fun onChangeBottomRange(bottom: Int, range: IntRange) {
                                trimmingRange =
                                    (((videoRange.last - videoRange.first) * (bottom / 100.0F)).toInt()..trimmingRange.last)
                                mediaPlayer?.seekTo(trimmingRange.start)
                            }
                        })
                    // The bar is added by hand, and lparams then sets its layout params and
                    // returns the same view, which is stored in the field.
                    addView(trimmingSeekBar)
                    this@VideoEditActivity.trimmingSeekBar = trimmingSeekBar.lparams(matchParent, wrapContent) {
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }
                coverFrameSeekBar = seekBar {
                    setPadding(dip(48), 0, dip(48), 0)
                    max = 100
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                            // Progress 0–100 maps linearly onto the duration; for example,
                            // progress 40 of a 20000 ms video gives 8000 ms.
                            coverFrameMsec = (videoRange.last.toFloat() * progress / 100.0F).toInt()
                            mediaPlayer?.seekTo(coverFrameMsec)
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {
                        }

                        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                    })
                }.lparams(matchParent, wrapContent) {
                    gravity = Gravity.CENTER
                }
            }.lparams(
                matchParent, 0) {
                weight = 1F
            }
        }
        // Raises the toolbar to the top of its RelativeLayout's child order, so it draws above the
        // preview frame.
        layout.findViewById<View>(R.id.toolbar).bringToFront()
        currentMode = if (trimming) Mode.TRIMMING else Mode.COVER
        // Must run after all views exist, because it touches the cover views and the lateinit
        // fields.
        updateModeState()
        preview.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                mediaPlayer = mp
                // Fits the preview to the frame using the real video size, which is only known
                // once preparation is done.
                adjustPreviewLayout(mp.videoWidth, mp.videoHeight)
                mediaPlayer?.setOnVideoSizeChangedListener(object : MediaPlayer.OnVideoSizeChangedListener {
                    override fun onVideoSizeChanged(mediaPlayer: MediaPlayer, w: Int, h: Int) {
                        // If the video size changes later, the preview is paused and fitted again.
                        preview.pause()
                        adjustPreviewLayout(w, h)
                        preview.visibility = View.VISIBLE
                    }
                })
                // A null player falls back to 0, which leaves the range at 0..0.
                videoRange = 0..(mediaPlayer?.duration ?: 0)
                if (trimming) {
                    trimmingRange = videoRange // reset
                    if (TRIMMING_MAX_DURATION_MS < videoRange.last) {
                        // The top limit is scaled from the bar's max; for example, with a max of
                        // 100 and a 60000 ms video it is 100 × 15000 / 60000 = 25. The selection
                        // and trimmingRange are cut to 15000 ms to match.
                        trimmingSeekBar!!.limitTopRange = (trimmingSeekBar!!.max * (TRIMMING_MAX_DURATION_MS.toFloat() / videoRange.last)).toInt()
                        trimmingSeekBar!!.range = 0..trimmingSeekBar!!.limitTopRange
                        trimmingRange = trimmingRange.start..TRIMMING_MAX_DURATION_MS
                    }
                    // For the same 60000 ms video and a max of 100, this is 100 × 3000 / 60000 =
                    // 5.
                    trimmingSeekBar!!.limitBottomRange =
                        (trimmingSeekBar!!.max * (TRIMMING_MIN_DURATION_MS.toFloat() / videoRange.last)).toInt()
                    trimmingSeekBar!!.requestLayout()
                    trimmingSeekBar!!.invalidate()
                }
                // Starting, pausing and seeking to 0 renders the first frame while leaving
                // playback stopped.
                preview.run {
                    start()
                    pause()
                    seekTo(0)
                }
            }
        })
        if (trimming) {
            // A single tap toggles playback of the trimmed range only, and a drag pans the crop.
            previewPanGestureDetector = GestureDetector(this,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                        if (preview.isPlaying) {
                            preview.pause()
                            trimmingPreviewTimer?.cancel()
                            trimmingPreviewTimer = null
                            playbackImageView?.imageResource = R.drawable.raltetro_video_preview_playback
                        } else {
                            // Plays from the range start; the timer lasts the range length, so a
                            // 2000..15000 range stops after 13000 ms and rewinds to 2000. The
                            // one-second tick does nothing.
                            preview.seekTo(trimmingRange.start)
                            preview.start()
                            trimmingPreviewTimer = object : CountDownTimer(
                                (trimmingRange.last - trimmingRange.start).toLong(), 1000) {
                                override fun onFinish() {
                                    preview.pause()
                                    preview.seekTo(trimmingRange.start)
                                    playbackImageView?.imageResource = R.drawable.raltetro_video_preview_playback
                                }

                                override fun onTick(millisUntilFinished: Long) {}
                            }.start()
                            // Hides the play icon while the clip plays; it is restored when the
                            // clip stops or is paused by a tap.
                            playbackImageView?.imageBitmap = null
                        }
                        return super.onSingleTapConfirmed(e)
                    }

                    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                        panPreview(distanceX.toInt(), distanceY.toInt())
                        return super.onScroll(e1, e2, distanceX, distanceY)
                    }
                })
            (preview.parent as View).setOnTouchListener { _, me ->
                previewPanGestureDetector?.onTouchEvent(me)
                true
            }
        }
        intent.let { intent ->
            if (mediaIntentReceiver.consumeIntent(intent)) {
                receivingMode = true
                // Check the user has agreed to the term. Otherwise just finish the activity.
                if (RaltetroApp.accountRepository.isAgreedWithTerms.not()) {
                    finish()
                    // Returning here skips presenter.viewCreated, so the presenter is never told
                    // about this view.
                    return
                }
                // Retrieve the media file
                mediaIntentReceiver.retrieveMedia {
                    srcFilePath = it?.uri ?: return@retrieveMedia
                    startPreview()
                }
            } else {
                srcFilePath = intent.getStringExtra(EXTRA_SRC_FILE)
                startPreview()
            }
        }
        // Called last, when the views and the possibly pending source path are in place.
        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.viewResumed()
    }

    override fun onPause() {
        super.onPause()
        presenter.viewPaused()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }

    override fun onDestroy() {
        // Cancels the timer before teardown so onFinish cannot touch the preview after the
        // activity is destroyed.
        trimmingPreviewTimer?.cancel()
        trimmingPreviewTimer = null
        presenter.viewDisposed()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The receiver sees every result before this activity checks its own request code.
        mediaIntentReceiver.handleActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_POST_RECEIVED_DATA -> {
                if (resultCode == Activity.RESULT_OK) {
                    finish()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mediaIntentReceiver.handlePermissionResult(requestCode, grantResults)
    }

    fun showComposeView(intent: Intent) {
        // In receiving mode the compose screen is told to finish and is awaited, so its RESULT_OK
        // also closes this screen.
        if (receivingMode) {
            intent.putExtra(PostComposeActivity.EXTRA_BEHAVIOR_SHOULD_FINISH, true)
            startActivityForResult(intent, REQUEST_POST_RECEIVED_DATA)
        } else {
            startActivity(intent)
        }
    }

    private fun startPreview() {
        preview.setVideoPath(srcFilePath)
    }

    /**
     * Scales the video so its shorter side equals the frame width, then centres it with a negative
     * margin on the longer axis. For example, with a screenW of 1080, a 1080×1920 video keeps
     * ratio 1 and gets a top margin of (1920 − 1080) / −2 = −420. A square video takes the
     * portrait branch with a zero margin.
     */
    internal fun adjustPreviewLayout(w: Int, h: Int) {
        val screenW = ScreenInfo.width
        if (w <= h) {
            //portrait
            val ratio = screenW.toFloat() / w
            val scaledW = w * ratio
            val scaledH = h * ratio
            val lp = FrameLayout.LayoutParams(scaledW.toInt(), scaledH.toInt())
            lp.setMargins(0, (scaledH.toInt() - screenW) / -2, 0, 0)
            preview.layoutParams = lp
        } else if (h < w) {
            //landscape
            val ratio = screenW.toFloat() / h
            val scaledW = w * ratio
            val scaledH = h * ratio
            val lp = FrameLayout.LayoutParams(scaledW.toInt(), scaledH.toInt())
            lp.setMargins((scaledW.toInt() - screenW) / -2, 0, 0, 0)
            preview.layoutParams = lp
        }
    }

    /**
     * Moves the preview against the scroll distance, then clamps each margin to between (frame
     * size − preview size) and 0, so the video always covers the square. For example, a 1920 px
     * wide preview in a 1080 px frame keeps its left margin in −840..0. The root's width is used
     * for both axes because the frame is square.
     */
    internal fun panPreview(x: Int, y: Int) {
        mediaPlayer?.run {
            val mp = preview.layoutParams as ViewGroup.MarginLayoutParams
            val width = mp.width
            val height = mp.height
            val root = preview.parent as View
            val screenSize = root.width
            var l = mp.leftMargin
            l -= x
            if (l <= screenSize - width) {
                l = screenSize - width
            } else if (l >= 0) {
                l = 0
            }
            var t = mp.topMargin
            t -= y
            if (t <= screenSize - height) {
                t = screenSize - height
            } else if (t >= 0) {
                t = 0
            }
            mp.setMargins(l, t, 0, 0)
            preview.layoutParams = mp
        }
    }

    /**
     * Only reachable from the tab clicks, which exist only when trimming is enabled.
     */
    private fun changeMode() {
        currentMode = when (currentMode) {
            Mode.TRIMMING -> Mode.COVER
            Mode.COVER -> Mode.TRIMMING
        }
        updateModeState()
    }

    /**
     * Update dependent properties that change when the mode changes.
     */
    private fun updateModeState() {
        // Highlights the active tab and shows only its seek bar; the trimming views may be null,
        // and then only the cover views change.
        when (currentMode) {
            Mode.TRIMMING -> {
                trimmingTextView?.backgroundColor =
                        ContextCompat.getColor(this, R.color.videoEditActive)
                trimmingSeekBar?.visibility = View.VISIBLE
                coverFrameTextView.backgroundColor =
                        ContextCompat.getColor(this, R.color.videoEditDeactive)
                coverFrameSeekBar.visibility = View.GONE
            }

            Mode.COVER -> {
                trimmingTextView?.backgroundColor =
                        ContextCompat.getColor(this, R.color.videoEditDeactive)
                trimmingSeekBar?.visibility = View.GONE
                coverFrameTextView.backgroundColor =
                        ContextCompat.getColor(this, R.color.videoEditActive)
                coverFrameSeekBar.visibility = View.VISIBLE
            }
        }
    }
}
