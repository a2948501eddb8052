/*
 * Holds the fields for creating a post. Book ids and image are required and the rest are nullable,
 * with share holding SharePostParams.
 */
package jp.raltetro.dokonokoapp.api.model.request

class CreatePostParams(val book_ids: List<Long>,
                       val image: String,
                       val description: String?,
                       val video: String?,
                       val latitude: Double?,
                       val longitude: Double?,
                       val place: String?,
                       val pictured_at: String?,
                       val share: SharePostParams?)
