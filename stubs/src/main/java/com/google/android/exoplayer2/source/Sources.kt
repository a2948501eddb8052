// Part of the ExoPlayer stand-in (see ../ExoPlayer.kt): a media source takes the address it plays.
package com.google.android.exoplayer2.source

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import java.io.IOException

interface MediaSource

class ExtractorMediaSource(uri: Uri, dataSourceFactory: DefaultDataSourceFactory, extractorsFactory: DefaultExtractorsFactory,
                           eventHandler: Handler?, eventListener: Any?) : MediaSource {
    class UnrecognizedInputFormatException : IOException()
}

class BehindLiveWindowException : IOException()
