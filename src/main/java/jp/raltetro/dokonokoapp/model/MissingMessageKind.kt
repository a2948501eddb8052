/*
 * Kind strings for missing messages: comment, image and location.
 */
package jp.raltetro.dokonokoapp.model

object MissingMessageKind {
    val COMMENT = "comment"
    val IMAGE = "image"
    val LOCATION = "location"
}
