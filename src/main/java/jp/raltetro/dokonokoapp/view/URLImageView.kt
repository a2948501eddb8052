/*
 * Extends ImageView with URL loading that hands every fetch to ImageLoader, passing this view as
 * the target, and lets callers read back the bitmap currently shown. Each load method does nothing
 * when the URL is null. Callbacks given here take a non-null Bitmap, so they are wrapped to skip
 * null results coming back from ImageLoader.
 */
package jp.raltetro.dokonokoapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable
import com.bumptech.glide.request.target.SquaringDrawable
import jp.raltetro.dokonokoapp.view.util.ImageLoader

open class URLImageView : ImageView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Unwraps a Glide SquaringDrawable to its current drawable before reading the bitmap; any
     * other drawable type, or no drawable, gives null.
     */
    val imageBitmap: Bitmap?
        get() = when (this.drawable) {
            is SquaringDrawable -> (this.drawable.current as? GlideBitmapDrawable)?.bitmap
            is GlideBitmapDrawable -> (this.drawable as? GlideBitmapDrawable)?.bitmap
            is BitmapDrawable -> (this.drawable as? BitmapDrawable)?.bitmap
            else -> null
        }

    fun setPlaceholder(resId: Int) {
        setImageResource(resId)
    }

    fun loadUrl(url: String?) {
        url?.let {
            ImageLoader.load(it, this)
        }
    }

    fun loadUrl(url: String?, placeholder: Drawable, callback: (Bitmap) -> Unit) {
        url?.let {
            ImageLoader.load(it, this, placeholder, { bmp -> bmp?.let(callback) })
        }
    }

    fun loadUrlForSize(url: String?, size: Int, placeholder: Drawable? = null, callback: ((Bitmap) -> Unit)? = null) {
        url?.let {
            // A null callback stays null rather than being wrapped, so ImageLoader is given no
            // listener at all.
            ImageLoader.loadForSize(it, size, this, placeholder, callback?.let { c -> { bmp: Bitmap? -> bmp?.let(c) } })
        }
    }

    fun loadOriginal(url: String?, placeholder: Drawable) {
        url?.let {
            ImageLoader.loadOriginal(it, this, placeholder)
        }
    }

    fun loadUrlAsRounded(url: String?) {
        url?.let {
            ImageLoader.loadAsRounded(it, this)
        }
    }

    fun cancelLoading() {
        ImageLoader.cancelLoading(this)
    }

    fun clearImage() {
        ImageLoader.cancelLoading(this)
        // Cancelling comes first, then the shown image is removed.
        setImageBitmap(null)
    }
}
