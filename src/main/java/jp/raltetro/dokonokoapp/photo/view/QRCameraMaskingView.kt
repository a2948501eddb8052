/*
 * Covers the view in translucent black and then clears framingRect so the preview shows through
 * there. Nothing is drawn until framingRect is set.
 */
package jp.raltetro.dokonokoapp.photo.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.View

class QRCameraMaskingView(context: Context)
    : View(context)
{

    var framingRect: Rect? = null
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas?) {

        super.onDraw(canvas)

        framingRect?.let {
            canvas?.apply {

                // Note: 背景描画
                drawARGB(128, 0, 0, 0)

                // Note: 中央を明るく戻す(Clipの中をクリアして、背景の内容を生かす)
                clipRect(it)
                // SRC_IN with a fully transparent colour turns every pixel inside the clip
                // transparent.
                drawColor(0, PorterDuff.Mode.SRC_IN)
            }
        }
    }

}
