// Part of the ExoPlayer stand-in (see ../ExoPlayer.kt): track selection, with no tracks to select.
package com.google.android.exoplayer2.trackselection

import android.os.Handler

open class TrackSelector<T> {
    interface EventListener<T> {
        fun onTrackSelectionsChanged(trackSelections: TrackSelections<out T>)
    }

    private val listeners = mutableListOf<EventListener<T>>()

    fun addListener(listener: EventListener<T>) { listeners.add(listener) }
}

class TrackSelections<T>(@JvmField val info: T)

open class MappingTrackSelector : TrackSelector<MappingTrackSelector.MappedTrackInfo>() {
    class MappedTrackInfo {
        /**
         * Always false in this stub, whereas ExoPlayer answers true when the type has tracks and
         * none of them can be played.
         */
        fun hasOnlyUnplayableTracks(trackType: Int): Boolean = false
    }
}

class DefaultTrackSelector(eventHandler: Handler, adaptiveVideoTrackSelectionFactory: AdaptiveVideoTrackSelection.Factory?) : MappingTrackSelector()

class AdaptiveVideoTrackSelection {
    class Factory(bandwidthMeter: Any?)
}
