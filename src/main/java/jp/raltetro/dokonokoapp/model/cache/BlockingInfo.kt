/*
 * Describes a blocked user record: its own id, the user's id, name and description.
 */
package jp.raltetro.dokonokoapp.model.cache

interface BlockingInfo {
    var id: Long
    var userId: Long
    var userName: String?
    var userDescription: String?
}
