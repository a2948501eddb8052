// Part of the ExoPlayer stand-in (see ../ExoPlayer.kt): an error type the app tells apart.
package com.google.android.exoplayer2.drm

class UnsupportedDrmException : Exception()
