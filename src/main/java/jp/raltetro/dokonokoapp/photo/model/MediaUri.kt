/*
 * Wraps a content or file Uri and works out a local file path for it. When no path can be found,
 * it copies the content into the app cache and uses that file instead. mimeType is queried once at
 * construction. path stays null until getPath or getPathSync has run resolveUri, and the result is
 * then kept in _path. toMedia reads that kept path, so it yields a null uri until one of those
 * calls has finished.
 */
package jp.raltetro.dokonokoapp.photo.model

import android.annotation.TargetApi
import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.api.util.isFile
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch

/**
 * isVideo overrides mimeType when deciding how to copy content into the cache; null means decide
 * from mimeType.
 */
class MediaUri( val uri: Uri, val isVideo: Boolean? = null ) {

    /**
     * Assigned in init from fetchMime; null when the provider returns no row or no cursor.
     */
    val mimeType : String?

    private var _path: String? = null
    val path: String?
        get() = _path

    private val contentResolver: ContentResolver = RaltetroApp.context.contentResolver

    /**
     * Skips resolving when _path is already set, so repeated calls reuse the first result.
     */
    fun getPath( completion: ((MediaUri) -> Unit)? = null ) = DefaultDispatch.async({
        _path ?: resolveUri()
    }, { result -> run{
        // _path is only written here, in the result callback, so path still reads null until this
        // has run.
        _path = result
        completion?.invoke(this)
    }})

    /**
     * Resolves on the calling thread and blocks it through any queries or cache copy.
     */
    fun getPathSync() {
        if ( _path == null ) { _path = resolveUri() }
    }

    fun toMedia(): Media {
        var result = Media()
        result.uri = path
        result.mime = mimeType
        return result
    }

    /**
     * DocumentsContract exists from API 19, so older versions use the plain query path.
     */
    private fun resolveUri(): String? = if ( 19 <= Build.VERSION.SDK_INT ) resolveUri_KitKat() else resolveUri_Older()


    private fun resolveUri_Older(): String? {
        var result: String? = null

        if ( uri.toString().isFile() ) {
            result = uri.path
        } else {

            contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
            }

        }

        // No local path available: copy the content into the cache and use that file
        if ( result == null ) result = exportContentToLocal()?.toString()

        return result
    }

    @TargetApi(19)
    private fun resolveUri_KitKat():String? {

        var filePath: String? = null

        // Only three document authorities are handled; any other document URI falls through to the
        // cache copy.
        if ( DocumentsContract.isDocumentUri( RaltetroApp.context, uri ) ) {

            val document_id = DocumentsContract.getDocumentId(uri)
            // Media document ids have the form "type:rowId"; for "image:42" the part after the
            // last colon, "42", is looked up in the external images table.
            if (uri.authority == "com.android.providers.media.documents") {

                contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media.DATA),
                    MediaStore.MediaColumns._ID + "=?",
                    arrayOf(document_id.split(":").last())
                    ,null
                )?.use { cursor ->
                    if (cursor.count > 0) run {
                        cursor.moveToFirst()
                        filePath = cursor.getString(cursor.getColumnIndex("_data"))
                    }
                }

            } else if (uri.authority == "com.android.providers.downloads.documents" && document_id.toLongOrNull() != null) {

                // Only a plain numeric document id is looked up here. Other ids fall through to
                // the cache copy below.
                val doc_uri =
                    ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        document_id.toLong()
                    )
                contentResolver.query(
                    doc_uri,
                    arrayOf(MediaStore.Images.Media.DATA),
                    MediaStore.MediaColumns._ID + "=?",
                    arrayOf(document_id.split(":").last())
                    ,null
                )?.use { cursor ->
                    if (cursor.count > 0) run {
                        cursor.moveToFirst()
                        filePath = cursor.getString(cursor.getColumnIndex("_data"))
                    }
                }

            } else if (uri.authority == "com.android.externalstorage.documents" && document_id.split(":").first().equals("primary", true)) {
                // Only the primary volume is mapped here; the part before the colon is dropped. For
                // example, "primary:DCIM/a.jpg" becomes "<external root>/DCIM/a.jpg".
                filePath = Environment.getExternalStorageDirectory().toString() + "/" + document_id.split(":").last()
            }

        } else if ( uri.toString().isFile() )  {

            filePath = uri.path

        } else {

            // A plain content URI is asked directly for its data column.
            contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
                if ( cursor.count > 0 ) run {
                    cursor.moveToFirst()
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                }
            }

        }

        // No local path available: copy the content into the cache and use that file
        if (filePath == null) filePath = exportContentToLocal()?.toString()

        return filePath
    }

    /**
     * Returns the first row's MIME type, or null when the query yields no rows or no cursor.
     */
    private fun fetchMime(): String? {
        var result: String? = null
        contentResolver.query(uri, arrayOf( MediaStore.Files.FileColumns.MIME_TYPE ), null, null, null)?.use { cursor ->
            if (cursor.count > 0) run {
                cursor.moveToFirst()
                result = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE))
            }
        }
        return result
    }

    /**
     * Returns the cache file it wrote, or null when the stream can't be opened, the type is
     * neither video nor image, or copying fails.
     */
    private fun exportContentToLocal(): File? {

        var result: File? = null

        try {
            contentResolver.openInputStream(uri)?.use {ins ->
                val toVideo = isVideo ?: mimeType?.startsWith("video") ?: false
                val toImage = isVideo?.not() ?: mimeType?.startsWith("image")?: false

                when {
                    toVideo -> {
                        // Video bytes are copied unchanged in 4096-byte chunks until read returns
                        // -1.
                        val buf = ByteArray(4096)
                        result = PhotoFileStore.getNewCacheFile(PhotoFileStore.FileType.VIDEO)
                        FileOutputStream(result).use {
                            while ( true ) {
                                val size = ins.read(buf)
                                if ( size < 0 ) break
                                it.write( buf, 0, size)
                            }
                            it.flush()
                        }
                    }
                    toImage -> {
                        // Images are decoded and written back as JPEG, so the cached file is JPEG
                        // whatever the source format was. If decoding returns null, no file is
                        // created and result stays null.
                        val bm = BitmapFactory.decodeStream(ins)
                        if ( bm != null ) {
                            result = PhotoFileStore.getNewCacheFile(PhotoFileStore.FileType.IMAGE)
                            PhotoFileStore.exportAsJpeg(bm, result!!)
                            // Frees the bitmap's pixel memory once the JPEG has been written.
                            bm.recycle()
                        }
                    }
                }
            }
        } catch ( e: Exception ) {
            // Removes a partly written cache file so a failed copy leaves nothing behind, and
            // reports null.
            result?.delete()
            result = null
        }

        return result
    }

    init {
        // Kotlin runs initializers in textual order, and contentResolver is declared above this
        // block, so it is already set when fetchMime uses it. Moving this block above that
        // declaration would make fetchMime run against an uninitialized field.
        mimeType = fetchMime()
    }
}
