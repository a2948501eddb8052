/*
 * Plays a streamed video through an ExoPlayer instance into a TextureView that fills this
 * FrameLayout, and reports playback states and errors to the app. Setting videoUri builds the
 * media source, and prepareAndPlay then creates the track selector and player, registers this view
 * as their listener, and starts playback; later calls resume the existing player instead.
 * isPlaying is kept in step by the play, pause, stop and release methods and by the ENDED
 * callback. The player is released whenever the window stops being visible, so the next
 * prepareAndPlay builds a new one. Player errors and unplayable track selections are shown as a
 * toast carrying a numeric code.
 */
package jp.raltetro.dokonokoapp.view.util

import android.content.Context
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioTrack
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException
import com.google.android.exoplayer2.metadata.MetadataDecoderException
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource.UnrecognizedInputFormatException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelections
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.ContentDataSource.ContentDataSourceException
import com.google.android.exoplayer2.upstream.DataSourceException
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidContentTypeException
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException
import com.google.android.exoplayer2.upstream.Loader.UnexpectedLoaderException
import com.google.android.exoplayer2.upstream.cache.CacheDataSink.CacheDataSinkException
import com.google.android.exoplayer2.util.Util
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import org.jetbrains.anko.matchParent

class StreamingVideoView(context: Context) : FrameLayout(context),
        ExoPlayer.EventListener,
        TrackSelector.EventListener<MappingTrackSelector.MappedTrackInfo>,
        SimpleExoPlayer.VideoListener {

    /**
     * The STATE_ values re-expose ExoPlayer's state constants so callers can compare them with
     * what playbackEventHandler receives. The ERR_ codes are grouped by hundreds per failure area
     * and are only used as text appended to the error toast.
     */
    companion object {
        val STATE_IDLE = ExoPlayer.STATE_IDLE
        val STATE_BUFFERING = ExoPlayer.STATE_BUFFERING
        val STATE_READY = ExoPlayer.STATE_READY
        val STATE_ENDED = ExoPlayer.STATE_ENDED

        private val ERR_UNSUPPORTED_VIDEO = 1
        private val ERR_UNSUPPORTED_AUDIO = 2
        private val ERR_QUERYING_DECODERS = 100
        private val ERR_NO_SECURE_DECODER = 101
        private val ERR_NO_DECODER = 102
        private val ERR_INSTANTIATING_DECODER = 103
        private val ERR_AUDIO_TRACK_INITIALIZATION = 200
        private val ERR_AUDIO_TRACK_INVALID_TIMESTAMP = 201
        private val ERR_AUDIO_TRACK_WRITE = 202
        private val ERR_BEHIND_LIVE_WINDOW = 300
        private val ERR_CACHE_DATA_SINK = 400
        private val ERR_CONTENT_DATA_SOURCE = 500
        private val ERR_DATA_SOURCE = 600
        private val ERR_UNRECOGNIZED_INPUT_FORMAT = 700
        private val ERR_HTTP_DATA_SOURCE = 800
        private val ERR_HTTP_INVALID_CONTENT_TYPE = 801
        private val ERR_HTTP_INVALID_RESPONSE_CODE = 802
        private val ERR_UNEXPECTED_LOADER = 900
        private val ERR_METADATA_DECODER = 1000
        private val ERR_UNSUPPORTED_DRM = 2000
        private val ERR_OTHER = -1
    }

    /**
     * 動画のURL（ストリーム）
     */
    var videoUri : String? = null
        set(value) {
            field = value
            // Clearing the URI to null also clears the source. A running player is not re-prepared
            // here; the new source is used only by the next prepare call, in prepareAndPlay or
            // resumePlaying.
            mediaSource = value?.let {
                ExtractorMediaSource(Uri.parse(it), dataSourceFactory, DefaultExtractorsFactory(), mainHandler, null)
            }
        }

    /**
     * 再生状態
     */
    var playbackEventHandler : ((playbackState: Int) -> Unit)? = null

    /**
     * 音声付き？
     */
    val hasAudio : Boolean
        get() = this.player?.audioFormat != null

    /**
     * 再生中？
     */
    var isPlaying : Boolean = false
        get() = field
        /**
         * Only this view changes the flag, from the playback methods and onPlayerStateChanged.
         */
        private set

    /**
     * A no-argument Handler binds to the looper of the thread that builds the view; the media
     * source and track selector post their events through it.
     */
    private val mainHandler = Handler()
    /**
     * Local and content URIs are read directly, and http(s) requests go through the HTTP factory,
     * which sends a user agent built from "Raltetro".
     */
    private val dataSourceFactory = DefaultDataSourceFactory(context,null,DefaultHttpDataSourceFactory(
            Util.getUserAgent(RaltetroApp.context, "Raltetro"),
            null)
    )
    /**
     * A TextureView is used so that onVideoSizeChanged can rotate the picture with setTransform.
     */
    private val surfaceView = TextureView(context).also {
        it.layoutParams = LayoutParams(matchParent, matchParent)
    }
    private var mediaSource : MediaSource? = null
    private var player: SimpleExoPlayer? = null
    private var trackSelector: MappingTrackSelector? = null


    init {
        addView(surfaceView)
    }


    /**
     * ストリーミング再生準備
     */
    fun prepareAndPlay() {
        // The track selector is built before the player because the factory takes it.
        // playWhenReady is set before prepare so that playback starts as soon as enough data is
        // buffered. If no URI has been set, the player is created but not prepared, yet isPlaying
        // still becomes true.
        if (this.player == null) {
            this.trackSelector = DefaultTrackSelector(mainHandler,AdaptiveVideoTrackSelection.Factory(null))
            this.trackSelector!!.addListener(this)
            this.player = ExoPlayerFactory.newSimpleInstance(context, this.trackSelector, DefaultLoadControl())
            this.player!!.setVideoTextureView(this.surfaceView)
            this.player!!.addListener(this)
            this.player!!.setVideoListener(this)
            this.player!!.playWhenReady = true
            this.mediaSource?.let {
                this.player!!.prepare(it)
            }
            isPlaying = true
        } else {
            resumePlaying()
        }
    }

    /**
     * 再生再開
     */
    fun resumePlaying(): Unit? = this.player?.let {
        // READY or BUFFERING only needs the play flag flipped. IDLE (after stop or an error) and
        // ENDED need a new prepare. The position is reset only for ENDED, so finished videos
        // restart from the beginning while stopped ones keep their place.
        if (it.playbackState == ExoPlayer.STATE_READY || it.playbackState == ExoPlayer.STATE_BUFFERING) {
            this.player?.playWhenReady = true
        } else {
            this.player?.playWhenReady = true
            // The null-safe calls make the method return null when no player exists, and Unit
            // otherwise.
            this.player?.prepare(this.mediaSource, it.playbackState == ExoPlayer.STATE_ENDED)
        }
        isPlaying = true
    }

    /**
     * 一時停止
     */
    fun pausePlaying() {
        this.player?.playWhenReady = false
        isPlaying = false
    }

    /**
     * 停止
     */
    fun stopPlaying() {
        // stop leaves the player in IDLE without freeing it, so resumePlaying can prepare it
        // again.
        this.player?.stop()
        isPlaying = false
    }

    /**
     * ミュート
     */
    fun mute() {
        // Volume is a gain from 0 to 1; mute and unmute switch between the two ends.
        setVolume(0F)
    }

    /**
     * ミュート解除
     */
    fun unmute() {
        setVolume(1F)
    }

    fun setVolume(value: Float) {
        this.player?.setVolume(value)
    }

    /**
     * 後始末
     */
    fun release() {
        // 最後に一応終了を通知
        playbackEventHandler?.invoke(STATE_ENDED)
        // ENDED is reported before the player is freed, even if playback already ended or never
        // started, so the listener may see ENDED twice.
        this.player?.release()
        // Dropping the references makes the next prepareAndPlay build a fresh player; mediaSource
        // is kept, so the same video can be played again from the start.
        this.player = null
        this.trackSelector = null
        isPlaying = false
    }


    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Both INVISIBLE and GONE release the player, so the playback position is lost and
        // playback does not restart when the window becomes visible again.
        if(visibility != View.VISIBLE) {
            release()
        }
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        // 現状は何もしない
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Only ENDED clears isPlaying here. Every callback is forwarded, including repeats of the
        // same state, because ExoPlayer also calls this when only playWhenReady changes.
        when(playbackState) {
            STATE_ENDED -> {
                isPlaying = false
            }
            // TODO 他の場合も考慮したい
        }
        // 再生状態の変化があればイベントで通知
        playbackEventHandler?.invoke(playbackState)
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {
        // 現状は何もしない
    }

    override fun onPositionDiscontinuity() {
        // 現状は何もしない
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        // The exception type selects which underlying cause to read; any other type leaves the
        // cause null, which ends in ERR_OTHER. Subclasses are tested before their parents: both
        // HTTP content-type and response-code exceptions come before HttpDataSourceException,
        // which would otherwise catch them first.
        when(error.type) {
            ExoPlaybackException.TYPE_SOURCE -> error.sourceException
            ExoPlaybackException.TYPE_RENDERER -> error.rendererException
            ExoPlaybackException.TYPE_UNEXPECTED -> error.unexpectedException
            else -> null
        }.let { cause ->
            when(cause) {
                is DecoderInitializationException -> {
                    // A null decoderName means no decoder was found at all, while a named decoder
                    // means one was found but failed to start. For example, a required secure
                    // decoder for "video/avc" gives "video/avc:101", and a missing MIME type gives
                    // ":101".
                    if (cause.decoderName == null) {
                        if (cause.cause is DecoderQueryException) {
                            showError("$ERR_QUERYING_DECODERS")
                        } else if (cause.secureDecoderRequired) {
                            showError("${cause.mimeType ?: ""}:$ERR_NO_SECURE_DECODER")
                        } else {
                            showError("${cause.mimeType ?: ""}:$ERR_NO_DECODER")
                        }
                    } else {
                        showError("${cause.decoderName}:$ERR_INSTANTIATING_DECODER")
                    }
                }
                is AudioTrack.InitializationException -> {
                    showError("$ERR_AUDIO_TRACK_INITIALIZATION")
                }
                is AudioTrack.InvalidAudioTrackTimestampException -> {
                    showError("$ERR_AUDIO_TRACK_INVALID_TIMESTAMP")
                }
                is AudioTrack.WriteException -> {
                    showError("$ERR_AUDIO_TRACK_WRITE")
                }
                is BehindLiveWindowException -> {
                    showError("$ERR_BEHIND_LIVE_WINDOW")
                }
                is CacheDataSinkException -> {
                    showError("$ERR_CACHE_DATA_SINK")
                }
                is ContentDataSourceException -> {
                    showError("$ERR_CONTENT_DATA_SOURCE")
                }
                is DataSourceException -> {
                    showError("$ERR_DATA_SOURCE")
                }
                is UnrecognizedInputFormatException -> {
                    showError("$ERR_UNRECOGNIZED_INPUT_FORMAT")
                }
                is InvalidContentTypeException -> {
                    showError("$ERR_HTTP_INVALID_CONTENT_TYPE")
                }
                is InvalidResponseCodeException -> {
                    showError("$ERR_HTTP_INVALID_RESPONSE_CODE")
                }
                is HttpDataSourceException -> {
                    showError("$ERR_HTTP_DATA_SOURCE")
                }
                is UnexpectedLoaderException -> {
                    showError("$ERR_UNEXPECTED_LOADER")
                }
                is MetadataDecoderException -> {
                    showError("$ERR_METADATA_DECODER")
                }
                is UnsupportedDrmException -> {
                    showError("$ERR_UNSUPPORTED_DRM")
                }
                else -> {
                    showError("$ERR_OTHER")
                }
            }
        }
    }

    override fun onTrackSelectionsChanged(trackSelections: TrackSelections<out MappingTrackSelector.MappedTrackInfo>) {
        // The video check comes first, so when both video and audio are unplayable only the video
        // code (1) is shown.
        val mappedTrackInfo = trackSelections.info
        // Video support?
        if (mappedTrackInfo.hasOnlyUnplayableTracks(C.TRACK_TYPE_VIDEO)) { // TODO コレは必要なのか？
            showError("$ERR_UNSUPPORTED_VIDEO")
        // Audio support?
        } else if (mappedTrackInfo.hasOnlyUnplayableTracks(C.TRACK_TYPE_AUDIO)) { // TODO コレは必要なのか？
            showError("$ERR_UNSUPPORTED_AUDIO")
        }
    }


    override fun onVideoSizeChanged(width: Int,
                                    height: Int,
                                    unappliedRotationDegrees: Int,
                                    pixelWidthHeightRatio: Float) {
        // Only the rotation is applied; width, height and pixel ratio are ignored, so the picture
        // is stretched to fill the view.
        val matrix = Matrix()
        val centerX : Float = surfaceView.width / 2F
        val centerY : Float = surfaceView.height / 2F

        // The rotation turns about the view's current center, for example about (540, 960) on a
        // 1080×1920 view. Because a new matrix is built on each call, earlier rotations do not add
        // up.
        matrix.postRotate(unappliedRotationDegrees.toFloat(), centerX, centerY )
        surfaceView.setTransform(matrix)
    }

    override fun onRenderedFirstFrame() {
        // 現状は何もしない
    }

    override fun onVideoTracksDisabled() {
        // 現状は何もしない
    }


    private fun showError(code: String) {
        // The code is placed in parentheses after the localized message, for example the message
        // followed by "(802)" for a bad HTTP response code.
        RaltetroApp.toast(Resource.loadString(R.string.error_play_video) + "(${code})")
    }

}
