/*
 * Frame layout that claims every touch, so its children never receive touch events.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

class ActionFrameLayout(context: Context) : FrameLayout(context) {
    override fun onInterceptTouchEvent(ev: MotionEvent) = true
}
