/*
 * When run, detaches the listener's heart image from its element view.
 */
package jp.raltetro.dokonokoapp.post.view

internal class StartHeartAnimationRemoveRunnable(
        private val outer: StartHeartAnimationListener
) : Runnable {
    override fun run() {
        outer.view.removeView(outer.heartView)
    }
}
