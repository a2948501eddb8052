/*
 * When run, detaches the heart image from the like button's parent layout, not from the element
 * view.
 */
package jp.raltetro.dokonokoapp.post.view

internal class StartHeartButtonAnimationRemoveRunnable(
        private val outer: StartHeartButtonAnimationListener
) : Runnable {
    override fun run() {
        outer.view.likeButtonParent.removeView(outer.heartView)
    }
}
