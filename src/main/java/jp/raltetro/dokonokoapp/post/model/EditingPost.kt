/*
 * Holds a post's editable fields as nullable vars. instance builds it from a Post, copy duplicates
 * it, and isEqual tells whether a draft still matches its starting state. Parceler reads and
 * writes these fields by name.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.model.Post
import org.parceler.Parcel

@Parcel
class EditingPost {
    var postId: Long? = null
    var imageUrl: String? = null
    var comment: String? = null
    var bookIds: List<Long>? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var place: String? = null

    /**
     * Shallow copy: the new instance shares the same bookIds list reference.
     */
    fun copy(): EditingPost {
        return EditingPost().also {
            it.postId = postId
            it.imageUrl = imageUrl
            it.comment = comment
            it.bookIds = bookIds
            it.latitude = latitude
            it.longitude = longitude
            it.place = place
        }
    }

    /**
     * Compares field by field; bookIds matches when both are null or hold equal elements in the
     * same order.
     */
    fun isEqual(another: EditingPost): Boolean {
        return postId == another.postId &&
                imageUrl == another.imageUrl &&
                comment == another.comment &&
                bookIds == another.bookIds &&
                latitude == another.latitude &&
                longitude == another.longitude &&
                place == another.place
    }

    companion object {
        fun instance(post: Post): EditingPost {
            return EditingPost().apply {
                postId = post.postId
                imageUrl = post.imageUrl
                comment = post.comment
                // A Post whose books is null yields null bookIds, not an empty list.
                bookIds = post.books?.map { it.id }
                latitude = post.latitude
                longitude = post.longitude
                place = post.place
            }
        }
    }
}
