// Part of the ExoPlayer stand-in (see ../ExoPlayer.kt).
package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

object Util {
    fun getUserAgent(context: Context, applicationName: String): String =
        "$applicationName (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib/2.0"
}
