/*
 * Picks locations and names for photo and video files and writes bitmaps and file copies into
 * them. Private files go under the app's files directory. Temporary files go in a photoCache
 * folder in both internal files and external cache storage. Exported media go in a Raltetro folder
 * in the public Pictures or Movies directory. Export methods write the data and then ask the media
 * scanner to index the result, and cleanCacheFiles empties both photoCache folders.
 */
package jp.raltetro.dokonokoapp.photo.model

import android.graphics.Bitmap
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.os.Environment

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import jp.raltetro.dokonokoapp.RaltetroApp

object PhotoFileStore {
    private const val PHOTO_CACHE_DIR_NAME = "photoCache"
    private const val FOLDER_NAME = "Raltetro"

    enum class FileType {
        IMAGE,
        IMAGE_PNG,
        VIDEO
    }

    /**
     * Only the path is built and the file itself is not created; two calls within the same second
     * return the same name.
     */
    fun getNewOutputFile(type: FileType): File {
        val dir = RaltetroApp.context.filesDir
        if (!dir.exists()) {
            dir.mkdir()
        }
        return File(dir.path + File.separator + getNewOutputFileName(type))
    }

    /**
     * mkdir creates just one level, so this relies on the files directory already existing.
     */
    fun getWorkingDirectory(dirName: String): File {
        val dir = File(RaltetroApp.context.filesDir, dirName)
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun getNewCacheFile(type: FileType): File {
        val ext = when (type) {
            FileType.IMAGE -> ".jpg"
            FileType.IMAGE_PNG -> ".png"
            FileType.VIDEO -> ".mp4"
        }

        // createTempFile creates an empty file with a unique name starting with photo, so repeated
        // calls do not collide.
        return File.createTempFile("photo", ext, getWorkingDirectory(PHOTO_CACHE_DIR_NAME))
    }

    fun cleanCacheFiles() {
        // the filters delete each entry as it is listed
        val dir = getWorkingDirectory(PHOTO_CACHE_DIR_NAME)
        if (dir.exists()) {
            // Only direct entries are removed, because File.delete fails on a non-empty
            // subdirectory; the array listFiles returns is discarded.
            dir.listFiles { _: File?, filename: String? ->
                File(dir, filename).delete()
            }
        }

        val cacheDir = getSharedCacheDirectory()
        if (cacheDir.exists()) {
            cacheDir.listFiles { _: File?, filename: String? ->
                File(cacheDir, filename).delete()
            }
        }
    }

    fun getNewPublicOutputFile(type: FileType): File {
        val directory = when (type) {
            FileType.IMAGE -> Environment.DIRECTORY_PICTURES
            FileType.IMAGE_PNG -> Environment.DIRECTORY_PICTURES
            FileType.VIDEO -> Environment.DIRECTORY_MOVIES
        }
        val dir = File(Environment.getExternalStoragePublicDirectory(directory), FOLDER_NAME)
        if (!dir.exists()) {
            dir.mkdir()
        }
        val name = getNewOutputFileName(type)
        var out = File(dir.path + File.separator + name)
        // If a file with that name already exists, createNewFile returns false and a numbered
        // suffix is tried until a new file is created.
        var n = 1
        // Names have one-second resolution, so a second export within the same second turns
        // IMG_<stamp>.jpg into IMG_<stamp>_1.jpg, then _2 and so on.
        while (!out.createNewFile()) {
            out = File(dir.path + File.separator + name.substringBeforeLast('.') + "_" + n + "." + name.substringAfterLast('.'))
            n++
        }
        return out
    }

    fun getSharedCacheDirectory(): File {
        val cache = File(RaltetroApp.context.externalCacheDir, PHOTO_CACHE_DIR_NAME)
        if (!cache.exists()) {
            cache.mkdir()
        }
        return cache
    }

    fun getNewSharedCacheFile(type: FileType): File {
        val cache = getSharedCacheDirectory()
        val out = File(cache.path + File.separator + getNewOutputFileName(type))
        // The result of createNewFile is ignored, so an existing file of the same name is returned
        // as it is.
        out.createNewFile()
        return out
    }

    fun getNewOutputFileName(type: FileType): String {
        // Formatted with the default locale, giving names such as IMG_yyyyMMdd_HHmmss.jpg for
        // IMAGE.
        val date = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return when (type) {
            FileType.IMAGE -> "IMG_$date.jpg"
            FileType.IMAGE_PNG -> "IMG_$date.png"
            FileType.VIDEO -> "VID_$date.mp4"
        }
    }

    fun exportImage(bitmap: Bitmap): File {
        val file = getNewPublicOutputFile(FileType.IMAGE)
        exportAsJpeg(bitmap, file)
        updatePublicMedia(file)

        //save exif data
        val exif = ExifInterface(file.path)
        exif.setAttribute(
            ExifInterface.TAG_DATETIME,
            Date().exifString()
        )
        exif.saveAttributes()
        return file
    }

    fun exportMovie(file: File): File {
        val ret = getNewPublicOutputFile(FileType.VIDEO)
        // use closes both streams even if copying throws, and the source file is left in place.
        ret.outputStream().use { fos ->
            file.inputStream().use { fis ->
                var readSize = 0
                val buf = ByteArray(1024)
                // read returns -1 at the end of the stream, which ends the loop; each pass copies
                // up to 1 KB.
                do {
                    readSize = fis.read(buf)
                    if (readSize > 0) {
                        fos.write(buf, 0, readSize)
                    }
                } while (readSize > 0)
            }
            fos.flush()
            updatePublicMedia(ret)
        }
        return ret
    }

    fun delete(file: File): Boolean {
        return file.delete()
    }

    fun exportAs(bitmap: Bitmap, file: File, type: FileType) {
        when (type) {
            FileType.IMAGE -> {
                exportAsJpeg(bitmap, file)
            }
            FileType.IMAGE_PNG -> {
                exportAsPNG(bitmap, file)
            }
            else -> {
                // VIDEO cannot be written from a bitmap, so it is rejected here.
                throw IllegalStateException("unsupported type.")
            }
        }
    }

    fun exportAsJpeg(bitmap: Bitmap, file: File) {
        // Overwrites any existing content of file, at JPEG quality 80.
        file.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it)
            it.flush()
        }
    }

    fun exportAsPNG(bitmap: Bitmap, file: File) {
        file.outputStream().use {
            // PNG is lossless, so Android ignores the quality value here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, it)
            it.flush()
        }
    }

    private fun updatePublicMedia(file: File) {
        // With null MIME types the scanner infers the type from the file extension, and no
        // completion callback is passed.
        MediaScannerConnection.scanFile(
            RaltetroApp.context,
            arrayOf(file.path),
            null,
            null
        )
    }
}
