/*
 * Names the book type strings and maps a type to its cover drawable.
 */
package jp.raltetro.dokonokoapp.model

import jp.raltetro.dokonokoapp.R

object BookType {
    val NOTEBOOK = "notebook"
    val HOT_BOOK = "hot_book"
    val HOT_VIDEO = "hot_video"
    val PET = "pet"
    val TAG = "tag"

    /**
     * Only PET and TAG get their own cover; any other string, including NOTEBOOK, HOT_BOOK,
     * HOT_VIDEO or an unknown type, falls back to the notebook cover.
     */
    fun drawableResource(type: String): Int {
        return when (type) {
            PET -> R.drawable.raltetro_bookcover_petbook
            TAG -> R.drawable.raltetro_bookcover_tagbook
            else -> R.drawable.raltetro_bookcover_notebook
        }
    }
}
