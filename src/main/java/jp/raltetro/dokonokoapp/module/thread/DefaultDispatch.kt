/*
 * Runs closures on a fixed pool with one thread per CPU core and an unbounded queue, then posts
 * each result to the given Handler for the optional completion callback.
 */
package jp.raltetro.dokonokoapp.module.thread

import android.os.Handler

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object DefaultDispatch: Dispatch {
    private var NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
    private var KEEP_ALIVE: Long = 1
    private lateinit var queue: LinkedBlockingDeque<Runnable>
    private lateinit var executor: ThreadPoolExecutor

    init {
        queue = LinkedBlockingDeque<Runnable>()
        // Core and maximum sizes are equal, so the pool never grows, and extra tasks wait in the
        // queue.
        executor = ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE, TimeUnit.SECONDS, queue)
    }

    override fun <T> async(closure: () -> T, completion: ((T) -> Unit)?, completionHandler: Handler) {
        executor.execute {
            // If closure throws, nothing is posted and completion never runs.
            val ret = closure()
            completionHandler.post {
                completion?.invoke(ret)
            }
        }
    }
}
