// Part of the ExoPlayer stand-in (see ../ExoPlayer.kt): error types the app tells apart.
package com.google.android.exoplayer2.mediacodec

class MediaCodecRenderer {
    class DecoderInitializationException(val decoderName: String?, val mimeType: String?, val secureDecoderRequired: Boolean) : Exception()
}

class MediaCodecUtil {
    class DecoderQueryException : Exception()
}
