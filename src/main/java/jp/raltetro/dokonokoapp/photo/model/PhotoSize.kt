/*
 * Holds a target width and height in pixels, with preset sizes and a validity check, and is marked
 * for Parceler so the wrapper class can send it through a Parcel.
 */
package jp.raltetro.dokonokoapp.photo.model

import org.parceler.Parcel

@Parcel
class PhotoSize {

    companion object {
        /**
         * Each preset getter builds a new instance on every access, so a caller can change the
         * returned size without affecting later reads.
         */
        val POST: PhotoSize
            get() {
                val size = PhotoSize()
                size.width = 2048
                size.height = 2048
                return size
            }

        val ICON: PhotoSize
            get() {
                val size = PhotoSize()
                size.width = 256
                size.height = 256
                return size
            }

        val PORTRAIT: PhotoSize
            get() {
                val size = PhotoSize()
                size.width = 1024
                size.height = 1024
                return size
            }

        val COVER: PhotoSize
            get() {
                val size = PhotoSize()
                size.width = 1280
                size.height = 600
                return size
            }
    }

    var width = 0
    var height = 0

    /**
     * True only when both sides are positive, so the default 0x0 size is not valid.
     */
    val isValid: Boolean
        get() = width > 0 && height > 0

    val isNotValid: Boolean
        get() = !isValid
}
