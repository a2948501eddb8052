/*
 * Sends every touch on a post view to a scale detector and then to a gesture detector, whose
 * listeners call back into owner.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class PostTouchListener(val owner: PostsListElementView, val context: Context) : View.OnTouchListener {
    private val gestureDetector = GestureDetector(context, PostGestureListener(this))
    private val scaleGestureDetector = ScaleGestureDetector(context, PostScaleGestureListener(this))

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        scaleGestureDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Returning true consumes the down event, so the view keeps receiving the move and up
        // events the detectors need.
        return true
    }
}
