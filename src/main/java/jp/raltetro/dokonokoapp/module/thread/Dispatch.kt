/*
 * Declares asynchronous work whose result is delivered on a Handler, which is the UI handler by
 * default.
 */
package jp.raltetro.dokonokoapp.module.thread

import android.os.Handler

import jp.raltetro.dokonokoapp.module.thread.util.HANDLER_UI

interface Dispatch {
    fun <T> async(
        closure: () -> T,
        completion: ((T) -> Unit)?,
        completionHandler: Handler = HANDLER_UI)
}
