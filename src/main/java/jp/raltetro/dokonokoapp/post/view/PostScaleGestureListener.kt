/*
 * Reports the start of a pinch on the post image once per gesture; returning true lets the
 * detector keep tracking it.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.ScaleGestureDetector

class PostScaleGestureListener(private val touchListener: PostTouchListener) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
        touchListener.owner.presenter.onPinchPostImage()
        return true
    }
}
