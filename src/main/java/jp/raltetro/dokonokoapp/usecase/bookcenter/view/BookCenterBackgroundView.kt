/*
 * Builds a fixed background for the book center screen: a frame filled with the primary color,
 * with one image anchored to its bottom edge.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 图书中心界面背景视图
 */
class BookCenterBackgroundView(context: Context) : FrameLayout(context) {

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
        val imageView = ImageView(context)
        imageView.imageResource = R.drawable.raltetro_book_center_back
        // FIT_XY stretches the drawable across the full width without keeping its aspect ratio.
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.layoutParams = LayoutParams(matchParent, wrapContent).apply { gravity = Gravity.BOTTOM }
        addView(imageView)
    }
}
