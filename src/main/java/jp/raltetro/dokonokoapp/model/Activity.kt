/*
 * Read-only shape of one activity entry: id, resource path and type, optional owner, description
 * and creation time.
 */
package jp.raltetro.dokonokoapp.model

import java.util.Date

interface Activity {
    val id: Long
    val resourcePath: String
    val ownerId: Long?
    val description: String
    val resourceType: String
    val createdAt: Date
}
