/*
 * A highlighted post with optional media URLs, page info, description and the books listed with
 * it.
 */
package jp.raltetro.dokonokoapp.model

import java.util.Date

interface HotPost {
    val createdAt: Date?
    val postId: Long
    val videoUrl: String?
    val imageUrl: String?
    val pageComment: String?
    val pageId: Long
    val description: String?
    val books: List<Book>
}
