/*
 * Holds one photo or video by path, mime type and media store id, and loads its pixels through
 * DefaultDispatch. Thumbnails come from the media store by id, and full images come from decoding
 * the path. Both kinds are turned upright by the Exif orientation read from the path before the
 * bitmap reaches the completion. duration() reads video length directly, without the dispatcher.
 */
package jp.raltetro.dokonokoapp.photo.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch

import org.parceler.Parcel

/**
 * メ写真データ
 */
@Parcel
class Media {
    var uri: String? = null
    val isVideo: Boolean
        get() = mimeType?.startsWith("video") == true
    /**
     * An explicit mime wins; otherwise the extension of uri decides, so a path ending in .mp4
     * gives video/mp4 and isVideo becomes true.
     */
    val mimeType: String?
        get() = mime ?: mimeFromPath
    var mime: String? = null
    var _id: Long? = null

    fun loadThumbnail(completion: (thumbnail: Bitmap?)->Unit) {
        DefaultDispatch.async({
            // With no id the block yields null, so the completion gets null.
            _id?.let {
                val opts = BitmapFactory.Options()
                opts.inSampleSize = 2
                var bmp = if (!isVideo) {
                    MediaStore.Images.Thumbnails.getThumbnail(RaltetroApp.context.contentResolver, it, MediaStore.Images.Thumbnails.MINI_KIND, opts)
                } else {
                    MediaStore.Video.Thumbnails.getThumbnail(RaltetroApp.context.contentResolver, it, MediaStore.Video.Thumbnails.MINI_KIND, opts)
                }
                bmp?.let {
                    rotateBitmap(it, rotationDegree)
                }
            }
        }, { completion(it) })
    }

    fun loadBitmap(complation: (bitmap: Bitmap?)->Unit) {
        // With no path the completion is called at once with null, without going through the
        // dispatcher.
        if (uri == null) {
            complation(null)
        } else {
            DefaultDispatch.async({
                var bm = BitmapFactory.decodeFile(uri)
                val degree = rotationDegree
                if (degree != 0) {
                    bm = rotateBitmap(bm, degree)
                }
                bm
            }, { complation(it) })
        }
    }

    /**
     * Returns null for non-videos, 0 when a video has no duration metadata, and otherwise the
     * length in milliseconds; the retriever is released even if reading fails.
     */
    fun duration(): Long? {
        var duration: Long? = null
        if (isVideo) {
            val md = MediaMetadataRetriever()
            try {
                md.setDataSource(uri)
                duration = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
            } finally {
                md.release()
            }
        }
        return duration
    }

    private val rotationDegree: Int
        get() {
            // Only the three plain rotations map to degrees; undefined, normal and mirrored
            // orientations give 0.
            return when (ExifInterface(uri).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }

    private fun rotateBitmap(source: Bitmap, degree: Int): Bitmap {
        if (degree == 0) {
            return source
        }
        val w = source.width
        val h = source.height
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        val rotatedBitmap = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true)
        // The source is recycled, so callers must use only the returned bitmap.
        source.recycle()
        return  rotatedBitmap
    }

    private val mimeFromPath: String?
        get() {
            return uri?.let {
                MimeTypeMap.getFileExtensionFromUrl(it)?.let {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
                }
            }
        }
}
