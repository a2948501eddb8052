// Part of the ExoPlayer stand-in (see ../ExoPlayer.kt).
package com.google.android.exoplayer2.extractor

class DefaultExtractorsFactory
