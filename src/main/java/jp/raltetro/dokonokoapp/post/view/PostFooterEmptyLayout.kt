/*
 * A FrameLayout parameter callback that leaves every value as it was given.
 */
package jp.raltetro.dokonokoapp.post.view

import android.widget.FrameLayout

/**
 * レイアウトパラメータを変更しないレイアウト
 */
internal object PostFooterEmptyLayout: (FrameLayout.LayoutParams) -> Unit {
    override fun invoke(layoutParams: FrameLayout.LayoutParams) {
    }
}
