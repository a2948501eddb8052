// Part of the ExoPlayer stand-in (see ../ExoPlayer.kt): data source factories and the error types
// the app tells apart.
package com.google.android.exoplayer2.upstream

import android.content.Context
import java.io.IOException

class DefaultHttpDataSourceFactory(userAgent: String, listener: Any?)

class DefaultDataSourceFactory(context: Context, listener: Any?, baseDataSourceFactory: DefaultHttpDataSourceFactory)

open class DataSourceException : IOException()

class ContentDataSource {
    class ContentDataSourceException : IOException()
}

class HttpDataSource {
    open class HttpDataSourceException : IOException()
    class InvalidContentTypeException : HttpDataSourceException()
    class InvalidResponseCodeException : HttpDataSourceException()
}

class Loader {
    class UnexpectedLoaderException : IOException()
}
