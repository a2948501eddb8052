/*
 * A poem entry with an id, an optional uuid, media URLs, books, user and page info.
 */
package jp.raltetro.dokonokoapp.model

interface Poem {
    val uuid: String?
    val id: Long
    val imageURL: String?
    val videoURL: String?
    val books: List<Book>?
    val user: User?
    val pageId: Long?
    val pageComment: String?
}
