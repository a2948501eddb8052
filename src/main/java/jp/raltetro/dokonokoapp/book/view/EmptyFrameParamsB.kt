/*
 * A second no-op singleton; invoking it changes nothing on the given params.
 */
package jp.raltetro.dokonokoapp.book.view

import android.widget.FrameLayout

object EmptyFrameParamsB : (FrameLayout.LayoutParams) -> Unit {
    override fun invoke(params: FrameLayout.LayoutParams) {
    }
}
