/*
 * A message with a kind string, optional user, text, image and coordinates, plus the isMine flag
 * from Ownership.
 */
package jp.raltetro.dokonokoapp.model

import java.util.Date

interface MissingMessage : Ownership {
    val id: Long
    val kind: String
    val createdAt: Date
    val user: User?
    val description: String?
    val imageUrl: String?
    val latitude: Double?
    val longitude: Double?
}
