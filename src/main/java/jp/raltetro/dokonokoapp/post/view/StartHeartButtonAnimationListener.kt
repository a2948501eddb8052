/*
 * Does the same cleanup as the plain heart listener, but for the heart shown over the like button.
 * The ended animation leaves heartAnimations, and 100 ms later its image is removed from
 * likeButtonParent instead of from the element view.
 */
package jp.raltetro.dokonokoapp.post.view

import android.os.Handler
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView

internal class StartHeartButtonAnimationListener(
        val view: PostsListElementView,
        val duration: Long,
        val scale: ScaleAnimation,
        val alpha: AlphaAnimation,
        val heartView: ImageView
) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {
        view.heartAnimations.remove(animation)
        Handler().postDelayed(StartHeartButtonAnimationRemoveRunnable(this), 100)
    }

    override fun onAnimationStart(animation: Animation?) {}
}
