/*
 * Shows a menu header as a centered black label on the header background color. All styling is set
 * once in init, and the view's height is always pinned to menu_header_height.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.textColor

/**
 * メニュー内のヘッダの部分．フォントサイズ以外をべたがきなのでテーマで切り替え可能にしたい．
 */
class MenuHeaderView(context: Context) : TextView(context) {
    init {
        textColor = Color.BLACK
        backgroundColor = ContextCompat.getColor(context, R.color.headerBackground)
        // dimen returns pixels, hence the pixel unit.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dimen(R.dimen.menu_header_font).toFloat())
        gravity = Gravity.CENTER
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The parent's height spec is ignored; only the measured width is kept.
        setMeasuredDimension(measuredWidth, context.dimen(R.dimen.menu_header_height))
    }
}
