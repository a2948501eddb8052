/*
 * A RelativeLayout that shows a post's picture in a URLImageView and can switch to video playback.
 * The constructor stacks the image, a full-size click overlay, a video mark and a rounded-corner
 * frame. setIsVideo(true) adds a StreamingVideoView underneath the image and a mute button. The
 * player's state callbacks swap visibility between image and video and refresh the mute button.
 * The video surface copies the image view's size, so setLayoutParams should come before
 * setIsVideo. reset removes the video views and sets muting back on, while detaching from the
 * window only stops and releases the player.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import jp.raltetro.dokonokoapp.view.util.progress
import jp.raltetro.dokonokoapp.view.util.StreamingVideoView

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

open class PostImageView(context: Context) : RelativeLayout(context) {
    private val imageView: URLImageView
    private val videoIconImageView: ImageView
    private var videoView: StreamingVideoView? = null
    private val clickableView: FrameLayout
    private var videoMuteButton: ImageButton? = null
    private var isVideo: Boolean = false
    private var muteVolume = true
    /**
     * Shown only when setIsRoundedCorner(true) is called; it is added last, so it is drawn above
     * every other child.
     */
    private var roundedCornerView: RoundedCornerFrameView

    fun getContentView(): URLImageView {
        return imageView
    }

    fun getContentVideoView(): StreamingVideoView? {
        return videoView
    }

    /**
     * Read straight from the image view on each access, so it is null whenever the image view
     * holds no bitmap.
     */
    val bitmap: Bitmap?
        get() = imageView.imageBitmap

    /**
     * These margins are read once, in init, to place the video mark; subclasses override them to
     * move it.
     */
    protected open fun getVideoMarkTopMargin(): Int {
        return context.dimen(R.dimen.post_detail_video_mark_margin_top)
    }

    protected open fun getVideoMarkRightMargin(): Int {
        return context.dimen(R.dimen.post_detail_video_mark_margin_right)
    }

    /**
     * Only true does anything, so passing false does not remove a ripple that was added earlier.
     */
    fun setIsRespondable(flag: Boolean) {
        if (flag) {
            clickableView.addRipple()
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden frame takes no part in layout.
     */
    fun setIsRoundedCorner(flag: Boolean) {
        roundedCornerView.visibility = if (flag) VISIBLE else GONE
    }

    /**
     * Inside the lambda, this is the PostImageView, so the callback receives the whole view rather
     * than the overlay that was tapped.
     */
    fun setOnClickListener(l: (PostImageView) -> Unit) {
        clickableView.setOnClickListener({
            l(this)
        })
    }

    /**
     * Sizes only the image view; setVideoSurface later copies this width and height for the video
     * surface.
     */
    fun setLayoutParams(w: Int, h: Int) {
        imageView.layoutParams = LayoutParams(w, h)
    }

    /**
     * Each true call runs setVideoSurface, which builds a new video surface and mute button.
     */
    fun setIsVideo(flg: Boolean) {
        isVideo = flg
        setIsShowVideoMark(isVideo)
        if (isVideo) {
            setVideoSurface()
        }
    }

    /**
     * Uses INVISIBLE, so the mark keeps its space in the layout.
     */
    protected open fun setIsShowVideoMark(flg: Boolean) {
        val view = findViewById(R.id.post_video_mark_image_view) as View
        view.visibility = if (flg) VISIBLE else INVISIBLE
    }

    /**
     * With no player or no audio track, the button is disabled and forced to the muted icon;
     * muteVolume itself is left unchanged.
     */
    protected fun invalidateMuteButton() {
        var hasAudio = false
        if (videoView != null) {
            hasAudio = videoView!!.hasAudio
        }
        setAudioButtonEnabled(hasAudio)

        // invalidate
        if (!hasAudio) {
            setAudioButtonImage(true)
        }
    }

    /**
     * The player-event hooks below are open for subclasses. By default, starting playback hides
     * the video mark, and pausing or finishing shows it again.
     */
    protected open fun onPlayerPrepared() {
        invalidateMuteButton()
    }

    protected open fun onPlayerStarted() {
        videoIconImageView.visibility = INVISIBLE
    }

    protected open fun onPlayerPaused() {
        videoIconImageView.visibility = VISIBLE
    }

    protected open fun onPlayerCompletion() {
        videoIconImageView.visibility = VISIBLE
    }

    protected open fun setVideoSurface() {
        val ctx = context
        val surfaceView = StreamingVideoView(ctx)
        val w = imageView.layoutParams.width
        val h = imageView.layoutParams.height
        val layoutParams = RelativeLayout.LayoutParams(w, h)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        surfaceView.layoutParams = layoutParams
        // On READY the video is shown and the image hidden, the spinner stops, the current mute
        // state is applied, and then the button is refreshed. On ENDED the image returns.
        surfaceView.playbackEventHandler = { state ->
            when (state) {
                StreamingVideoView.STATE_IDLE -> videoView?.progress(false)
                StreamingVideoView.STATE_BUFFERING -> videoView?.progress(true)
                StreamingVideoView.STATE_READY -> {
                    videoView?.let {
                        it.visibility = RelativeLayout.VISIBLE
                        imageView.visibility = RelativeLayout.INVISIBLE
                        it.progress(false)
                    }
                    controlAudio()
                    onPlayerPrepared()
                }
                StreamingVideoView.STATE_ENDED -> {
                    imageView.visibility = RelativeLayout.VISIBLE
                    videoView?.let {
                        it.visibility = RelativeLayout.INVISIBLE
                    }
                    onPlayerCompletion()
                }
            }
        }
        // Index 0 puts the video under the image, so the video only becomes visible once READY
        // hides the image.
        addView(surfaceView, 0)
        videoView = surfaceView
        val audioButton = ImageButton(ctx)
        audioButton.background = null
        // Adds 8dp of right and bottom padding, moving the icon away from the corner it is aligned
        // to.
        audioButton.setPadding(0, 0, audioButton.context.dip(8), audioButton.context.dip(8))
        val btnLayoutParams = LayoutParams(wrapContent, wrapContent)
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        audioButton.layoutParams = btnLayoutParams
        // Flips the mute state and updates both the icon and the player. For example, starting
        // from true, the first tap sets false, shows the audio-on icon and unmutes.
        audioButton.setOnClickListener({ clicked ->
            muteVolume = !muteVolume
            setAudioButtonImage(muteVolume)
            controlAudio()
        })
        // After the surface was inserted at 0, the children are the video, the image, the
        // clickable overlay, the mark and the frame. Index 2 places the button between the image
        // and the clickable overlay.
        addView(audioButton, 2)
        videoMuteButton = audioButton

        // invalidate
        setAudioButtonImage(true)
    }

    /**
     * Acts as a toggle through controlVideo: it pauses a playing video and otherwise starts it.
     */
    fun playVideo() {
        if (videoView != null) {
            controlVideo()
        }
    }

    fun pauseVideo() {
        videoView?.let {
            it.pausePlaying()
            onPlayerPaused()
        }
    }

    private fun controlVideo() {
        videoView?.let {
            if (it.isPlaying) {
                pauseVideo()
            } else {
                runVideo()
            }
        }
    }

    /**
     * The mark is hidden here directly, so it is hidden even if a subclass overrides
     * onPlayerStarted.
     */
    private fun runVideo() {
        videoView?.let {
            it.requestFocus()
            it.prepareAndPlay()
            videoIconImageView.visibility = View.INVISIBLE
            onPlayerStarted()
        }
    }

    private fun controlAudio() {
        if (muteVolume) {
            muteAudio()
        } else {
            unmuteAudio()
        }
    }

    private fun muteAudio() {
        videoView?.let {
            it.mute()
        }
    }

    private fun unmuteAudio() {
        videoView?.let {
            it.unmute()
        }
    }

    private fun setAudioButtonEnabled(enabled: Boolean) {
        videoMuteButton?.let {
            it.isEnabled = enabled
            it.isClickable = enabled
            // A disabled button is drawn at 20% opacity rather than removed.
            it.alpha = if (enabled) 1.0f else 0.2f
        }
    }

    private fun setAudioButtonImage(isMute: Boolean) {
        videoMuteButton?.let {
            if (isMute) {
                // On Lollipop and later, the icon is wrapped in a RippleDrawable tinted
                // colorPrimaryDark for touch feedback; older versions get the plain icon.
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    it.setImageDrawable(RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimaryDark)), ContextCompat.getDrawable(context, R.drawable.raltetro_video_audio_off), null))
                } else {
                    it.imageResource = R.drawable.raltetro_video_audio_off
                }
            } else {
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    it.setImageDrawable(RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimaryDark)), ContextCompat.getDrawable(context, R.drawable.raltetro_video_audio_on), null))
                } else {
                    it.imageResource = R.drawable.raltetro_video_audio_on
                }
            }
        }
    }

    /**
     * Stops, releases and removes the player and the mute button, and turns muting back on.
     * isVideo and the video mark's visibility are left as they were.
     */
    fun reset() {
        videoView?.let {
            it.stopPlaying()
            it.release()
            removeView(it)
        }
        videoView = null // TODO 再利用
        videoMuteButton?.let {
            removeView(it)
        }
        videoMuteButton = null
        muteVolume = true
    }

    /**
     * Only stops and releases the player; the surface stays in the hierarchy and videoView keeps
     * its reference.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        videoView?.let {
            it.stopPlaying()
            it.release()
        }
    }

    /**
     * Kotlin runs this block after the field initializers above, so videoView, videoMuteButton and
     * muteVolume already hold their defaults here.
     */
    init {
        backgroundColor = ContextCompat.getColor(context, R.color.imageBackground)

        imageView = URLImageView(context)
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
        val videoMarkImageView = ImageView(context)
        // The id lets setIsShowVideoMark find this view with findViewById.
        videoMarkImageView.id = R.id.post_video_mark_image_view
        videoMarkImageView.imageResource = R.drawable.raltetro_video_mark
        videoMarkImageView.visibility = View.INVISIBLE
        val markLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        markLayoutParams.setMargins(0, getVideoMarkTopMargin(), getVideoMarkRightMargin(), 0)
        markLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        videoMarkImageView.layoutParams = markLayoutParams
        videoIconImageView = videoMarkImageView

        clickableView = FrameLayout(context)

        roundedCornerView = RoundedCornerFrameView(context)

        addView(imageView, wrapContent, wrapContent)
        addView(clickableView, matchParent, matchParent)
        addView(videoIconImageView)
        addView(roundedCornerView, matchParent, matchParent)
    }
}
