/*
 * One comment with its text, author, optional reply user and creation time.
 */
package jp.raltetro.dokonokoapp.model

import java.util.Date

interface Comment {
    val id: Long
    val text: String
    val user: User
    val replyUser: User?
    val createdAt: Date
}
