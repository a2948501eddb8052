// Part of the ExoPlayer stand-in (see ../ExoPlayer.kt): error types the app tells apart.
package com.google.android.exoplayer2.audio

class AudioTrack {
    class InitializationException : Exception()
    class InvalidAudioTrackTimestampException : Exception()
    class WriteException : Exception()
}
