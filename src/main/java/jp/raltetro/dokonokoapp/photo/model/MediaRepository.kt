/*
 * Queries the MediaStore Files table for images, and optionally videos, that have a positive size,
 * newest first, and turns each row into a Media holding its data path, MIME type and id. The query
 * runs inside the first block given to DefaultDispatch.async. The list that block returns goes to
 * the second block, which hands it to the caller's completion.
 */
package jp.raltetro.dokonokoapp.photo.model

import android.provider.MediaStore
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch

class MediaRepository {

    fun load(incluesVideo: Boolean = true , completion: (List<Media>) -> Unit ) {

        DefaultDispatch.async( {
            val collection = MediaStore.Files.getContentUri("external")

            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE
            )

            // With incluesVideo true this reads "_id IS NOT NULL AND (type is image OR type is
            // video) AND 0<size". With false it keeps only the image type with 0<size.
            val selection = "${MediaStore.Files.FileColumns._ID} IS NOT NULL AND " +
                    if (incluesVideo)
                        "(${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}) AND " +
                                "0<${MediaStore.Files.FileColumns.SIZE}"
                    else
                        "(${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} AND " +
                                "0<${MediaStore.Files.FileColumns.SIZE})"

            val cursor = RaltetroApp.context.contentResolver.query(
                collection,
                projection,
                selection,
                null,
                "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
            )

            // Stays empty when the resolver returns a null cursor, so completion still gets a list
            // rather than an error.
            var mediaList: ArrayList<Media> = arrayListOf<Media>()
            // use closes the cursor even if reading a row throws.
            cursor?.use {cursor ->
                while (cursor.moveToNext()) {
                    val media = Media()
                    media.uri = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))
                    media.mime = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE))
                    media._id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
                    mediaList.add(media)
                }
            }

            // The labelled return is the block's result, which becomes the result passed to the
            // second lambda.
            return@async mediaList

        }, { result ->
            completion(result!!)
        })
    }

}
