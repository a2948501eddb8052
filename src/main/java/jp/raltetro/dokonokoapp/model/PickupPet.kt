/*
 * A featured pet with id and optional icon, name, description, date and user.
 */
package jp.raltetro.dokonokoapp.model

import java.util.Date

interface PickupPet {
    val id: Long
    val iconUrl: String?
    val name: String?
    val description: String?
    val createdAt: Date?
    val user: User?
}
