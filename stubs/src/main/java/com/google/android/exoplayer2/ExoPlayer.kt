// Stand-in for ExoPlayer r2.0 (com.google.android.exoplayer2), which no registry serves for this
// API. A player is a renderer and is not rebuilt: this one keeps the player's state and tells its
// listeners about it (prepare makes it ready, stop makes it idle), and draws nothing.
package com.google.android.exoplayer2

import android.content.Context
import android.view.TextureView
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.TrackSelector
import java.io.IOException

object C {
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
}

class Timeline

class Format

class DefaultLoadControl

interface ExoPlayer {
    interface EventListener {
        fun onLoadingChanged(isLoading: Boolean)
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onTimelineChanged(timeline: Timeline?, manifest: Any?)
        fun onPositionDiscontinuity()
        fun onPlayerError(error: ExoPlaybackException)
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

class ExoPlaybackException(val type: Int, cause: Exception) : Exception(cause) {
    val sourceException: IOException get() = cause as IOException
    val rendererException: Exception get() = cause as Exception
    val unexpectedException: RuntimeException get() = cause as RuntimeException

    companion object {
        const val TYPE_SOURCE = 0
        const val TYPE_RENDERER = 1
        const val TYPE_UNEXPECTED = 2
    }
}

class SimpleExoPlayer internal constructor() {
    interface VideoListener {
        fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float)
        fun onRenderedFirstFrame()
        fun onVideoTracksDisabled()
    }

    private val listeners = mutableListOf<ExoPlayer.EventListener>()
    private var videoListener: VideoListener? = null
    private var textureView: TextureView? = null
    private var volume = 1f

    var playbackState: Int = ExoPlayer.STATE_IDLE
        private set

    var playWhenReady: Boolean = false
        set(value) {
            field = value
            notifyState()
        }

    /** No audio track is decoded here. */
    val audioFormat: Format? get() = null

    fun setVideoTextureView(textureView: TextureView) { this.textureView = textureView }
    fun addListener(listener: ExoPlayer.EventListener) { listeners.add(listener) }
    fun setVideoListener(listener: VideoListener) { videoListener = listener }
    fun setVolume(volume: Float) { this.volume = volume }

    fun prepare(mediaSource: MediaSource) = prepare(mediaSource, true)

    fun prepare(mediaSource: MediaSource?, resetPosition: Boolean) {
        if (mediaSource == null) return
        changeState(ExoPlayer.STATE_BUFFERING)
        // Here prepare reaches READY at once, on the calling thread, and never reaches ENDED; a
        // null source just returns. The real SimpleExoPlayer passes through BUFFERING while media
        // loads on its own thread and reports each state later.
        changeState(ExoPlayer.STATE_READY)
    }

    fun stop() = changeState(ExoPlayer.STATE_IDLE)

    fun release() {
        playbackState = ExoPlayer.STATE_IDLE
        listeners.clear()
        videoListener = null
        textureView = null
    }

    private fun changeState(state: Int) {
        playbackState = state
        notifyState()
    }

    private fun notifyState() = listeners.toList().forEach { it.onPlayerStateChanged(playWhenReady, playbackState) }
}

object ExoPlayerFactory {
    /**
     * This stub ignores the context, track selector and load control; the real factory builds its
     * renderers and playback from them.
     */
    fun newSimpleInstance(context: Context, trackSelector: TrackSelector<*>?, loadControl: DefaultLoadControl): SimpleExoPlayer = SimpleExoPlayer()
}
