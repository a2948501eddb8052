// Part of the ExoPlayer stand-in (see ../../ExoPlayer.kt): an error type the app tells apart.
package com.google.android.exoplayer2.upstream.cache

class CacheDataSink {
    class CacheDataSinkException : java.io.IOException()
}
