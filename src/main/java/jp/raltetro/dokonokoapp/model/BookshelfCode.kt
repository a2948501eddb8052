/*
 * String constants for the recommend, newbie and popular tag shelf codes.
 */
package jp.raltetro.dokonokoapp.model

object BookshelfCode {
    val RECOMMEND = "recommend"
    val NEWBIE = "newbie"
    val POPULAR_TAG = "popular_tag"
}
