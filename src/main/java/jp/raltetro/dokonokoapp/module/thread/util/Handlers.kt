package jp.raltetro.dokonokoapp.module.thread.util

import android.os.Handler
import android.os.Looper

/**
 * Work posted here runs on the main looper, so it may touch views.
 */
val HANDLER_UI = Handler(Looper.getMainLooper())
