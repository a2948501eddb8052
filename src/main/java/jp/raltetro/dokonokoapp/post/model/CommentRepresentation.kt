/*
 * Holds one comment's display data, which Parceler writes through the named properties and
 * rebuilds through the annotated constructor.
 */
package jp.raltetro.dokonokoapp.post.model

import java.util.Date
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.model.Ownership
import org.parceler.Parcel
import org.parceler.ParcelConstructor
import org.parceler.ParcelProperty

@Parcel(Parcel.Serialization.BEAN)
data class CommentRepresentation @ParcelConstructor constructor(
    @ParcelProperty("commentId") val commentId: Long?,
    @ParcelProperty("userId") val userId: Long,
    @ParcelProperty("userName") val userName: String,
    @ParcelProperty("iconUrl") val iconUrl: String?,
    @ParcelProperty("commentText") val commentText: String,
    @ParcelProperty("replyToName") val replyToName: String?,
    @ParcelProperty("createdAt") val createdAt: Date
): Ownership {
    /**
     * Read again on every access; with no account or user the right side is null, which a Long
     * never equals, so the result is false.
     */
    override val isMine: Boolean
        get() = userId == RaltetroApp.accountRepository.userAccount?.user?.id

}
