/*
 * Loads images from URLs into ImageViews through Glide, always as bitmaps, using one request
 * manager held by this singleton. Each variant sets its own decode format, size, placeholder and
 * animation. Its custom target sets the drawable itself rather than the bitmap directly. All but
 * loadAsRounded return the Glide target, and cancelLoading clears whatever request is pending on a
 * view.
 */
package jp.raltetro.dokonokoapp.view.util

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.Target

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R

/**
 * Every load shares one request manager, built once from RaltetroApp.context when this object is
 * first used.
 */
object ImageLoader {

    private val requestManager = Glide.with(RaltetroApp.context)
    /**
     * RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888, which halves bitmap memory but
     * drops alpha. The first three loaders use it, while loadOriginal and loadAsRounded do not.
     */
    private val decodeFormat = DecodeFormat.PREFER_RGB_565

    /**
     * No placeholder is set, and the image_load animation runs when the bitmap arrives.
     */
    fun load(url: String?, imageView: ImageView): BitmapImageViewTarget {
        return requestManager
                .load(url)
                .asBitmap()
                .format(decodeFormat)
                .animate(R.anim.image_load)
                .into(object : BitmapImageViewTarget(imageView) {
                    // Wraps the bitmap in a BitmapDrawable built with the application context's
                    // resources instead of calling setImageBitmap.
                    override fun setResource(resource: Bitmap?) {
                        imageView.setImageDrawable(
                                BitmapDrawable(RaltetroApp.context.resources, resource)
                        )
                    }
                })
    }

    /**
     * dontAnimate swaps the placeholder for the bitmap with no transition.
     */
    fun load(url: String?, imageView: ImageView, placeholder: Drawable,
             callback: (Bitmap?) -> Unit): BitmapImageViewTarget {
        return requestManager
                .load(url)
                .asBitmap()
                .format(decodeFormat)
                .placeholder(placeholder)
                .dontAnimate()
                .into(object : BitmapImageViewTarget(imageView) {
                    override fun setResource(resource: Bitmap?) {
                        imageView.setImageDrawable(
                                BitmapDrawable(RaltetroApp.context.resources, resource)
                        )
                        // Runs after the drawable is set, so the view already shows the image. The
                        // resource may be null.
                        callback(resource)
                    }
                })
    }

    /**
     * Passes size as both target width and height instead of the view's measured size, so 120 asks
     * Glide for a bitmap bounded by 120×120 pixels. Placeholder and callback are optional.
     */
    fun loadForSize(url: String?, size: Int, imageView: ImageView,
                    placeholder: Drawable? = null,
                    callback: ((Bitmap?) -> Unit)? = null): BitmapImageViewTarget {
        return requestManager
                .load(url)
                .asBitmap()
                .format(decodeFormat)
                .override(size, size)
                .placeholder(placeholder)
                .dontAnimate()
                .into(object : BitmapImageViewTarget(imageView) {
                    override fun setResource(resource: Bitmap?) {
                        imageView.setImageDrawable(
                                BitmapDrawable(RaltetroApp.context.resources, resource)
                        )
                        callback?.invoke(resource)
                    }
                })
    }

    /**
     * SIZE_ORIGINAL keeps the source resolution, and ARGB_8888 keeps alpha. A 1000×1000 image
     * therefore costs about 4 MB.
     */
    fun loadOriginal(url: String?, imageView: ImageView,
                     placeholder: Drawable): BitmapImageViewTarget {
        return requestManager
                .load(url)
                .asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .placeholder(placeholder)
                .dontAnimate()
                .into(object : BitmapImageViewTarget(imageView) {
                    override fun setResource(resource: Bitmap?) {
                        imageView.setImageDrawable(
                                BitmapDrawable(RaltetroApp.context.resources, resource)
                        )
                    }
                })
    }

    /**
     * Returns nothing. No decode format is set, and centerCrop fills the view's bounds before the
     * bitmap is made circular.
     */
    fun loadAsRounded(url: String?, imageView: ImageView) {
        requestManager
                .load(url)
                .asBitmap()
                .centerCrop()
                .into(object : BitmapImageViewTarget(imageView) {
                    override fun setResource(resource: Bitmap?) {
                        // Takes resources from the view's own context, unlike the other loaders.
                        val drawable = RoundedBitmapDrawableFactory.create(
                                imageView.context.resources,
                                resource
                        )
                        // isCircular makes the drawable a circle with a radius of half the
                        // bitmap's shorter side.
                        drawable.isCircular = true
                        imageView.setImageDrawable(drawable)
                    }
                })
    }

    fun cancelLoading(imageView: ImageView) {
        // Clears the request attached to this view so a late result is not delivered into a reused
        // view.
        Glide.clear(imageView)
    }

}
