/*
 * Turns single and double taps on the post image into presenter calls, reaching the view through
 * the owning touch listener.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.GestureDetector
import android.view.MotionEvent

class PostGestureListener(private val touchListener: PostTouchListener) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Fires only once no second tap follows, so a double tap never also triggers onTapPostImage.
     */
    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        touchListener.owner.presenter.onTapPostImage()
        return super.onSingleTapConfirmed(e)
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return super.onSingleTapUp(e)
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        // Coordinates are truncated: a tap at 120.7, 45.2 starts the heart at 120, 45.
        touchListener.owner.startHeartAnimation(Pair(e.x.toInt(), e.y.toInt()))
        touchListener.owner.presenter.onLikeAction(true)
        return super.onDoubleTap(e)
    }
}
