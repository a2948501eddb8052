/*
 * Request body for editing a post, in which every field is optional.
 */
package jp.raltetro.dokonokoapp.api.model.request

class ModifyPostParams(
    val book_ids: List<Long>?,
    val description: String?,
    val latitude: Double?,
    val longitude: Double?,
    val place: String?
)
