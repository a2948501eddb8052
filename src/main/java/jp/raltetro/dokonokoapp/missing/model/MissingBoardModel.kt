/*
 * Holds a flat set of nullable fields describing a missing report and the book entry it refers to,
 * built either from server models or from in-progress edits. The companion functions copy fields
 * into a new instance, or into a given one that they overwrite in place and return.
 * transformFromMissing fills the report fields and then hands the same instance to
 * transformFromBook for the rest. The @Parcel annotation lets the wrapper class carry it between
 * Android components, and isMine compares its owner id with the signed-in account.
 */
package jp.raltetro.dokonokoapp.missing.model

import java.util.Date

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.model.EditingBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.Missing
import jp.raltetro.dokonokoapp.model.Ownership

import org.parceler.Parcel

@Parcel
class MissingBoardModel : Ownership {
    var missingId: Long? = null
    var classification: String? = null
    var name: String? = null
    var iconUrl: String? = null
    var sizeImageUrl: String? = null
    var sideImageUrl: String? = null
    var charaImageUrl: String? = null
    var gender: String? = null
    var length: Double? = null
    var weight: Double? = null
    var birthDate: Date? = null
    var feature: String? = null
    var collarFeature: String? = null
    var hasMicrochip: Boolean? = null
    var place: String? = null
    var missingDate: Date? = null
    var situation: String? = null
    var correspondence: String? = null
    var contact: String? = null
    var bookId: Long? = null
    /**
     * Owner's user id, copied from the book's user; isMine compares against it, and
     * transformFromEditings never assigns it.
     */
    var userId: Long? = null
    var latitude: Double? = null
    var longitude: Double? = null

    /**
     * True when userId equals the signed-in user's id; with nobody signed in the right side is
     * null, so the result is then true only if userId is also null.
     */
    override val isMine: Boolean get() {
        return userId == RaltetroApp.accountRepository.userAccount?.user?.id
    }

    companion object {
        /**
         * Copies the report fields from source, then passes the same instance to transformFromBook
         * so the book fields land in it too; giving dest updates that object in place instead of
         * allocating a new one.
         */
        fun transformFromMissing(
            source: Missing, dest: MissingBoardModel? = null
        ): MissingBoardModel {
            val model = dest ?: MissingBoardModel()
            model.missingId = source.missingId
            model.missingDate = source.missingAt
            model.latitude = source.latitude
            model.longitude = source.longitude
            model.place = source.missingPlace
            model.situation = source.situation
            model.correspondence = source.correspondence
            model.contact = source.contact
            transformFromBook(source.book, model)
            return model
        }

        /**
         * Sets only book-derived fields, so when dest is given its missingId, missingDate, place,
         * coordinates and other report fields keep their earlier values.
         */
        fun transformFromBook(source: Book, dest: MissingBoardModel? = null): MissingBoardModel {
            val model = dest ?: MissingBoardModel()
            model.bookId = source.id
            model.userId = source.user?.id
            model.classification = source.classification?.name
            model.name = source.name
            model.iconUrl = source.iconUrl
            model.sizeImageUrl = source.sizeImageUrl
            model.sideImageUrl = source.sideImageUrl
            model.charaImageUrl = source.charaImageUrl
            model.gender = source.gender
            model.length = source.length
            model.weight = source.weight
            model.birthDate = source.birthDate
            model.feature = source.feature
            model.collarFeature = source.collarFeature
            model.hasMicrochip = source.hasMicrochip
            return model
        }

        /**
         * Builds the model from unsaved edit state; missingId and userId are not assigned here, so
         * they stay null on a new instance or keep dest's values. The four image fields take the
         * edit's *ImagePath values.
         */
        fun transformFromEditings(
            sourceBook: EditingBook,
            sourceMissingInfo: EditingMissingInfo,
            dest: MissingBoardModel? = null
        ): MissingBoardModel {
            val model = dest ?: MissingBoardModel()
            model.missingDate = sourceMissingInfo.missingDate
            model.latitude = sourceMissingInfo.latitude
            model.longitude = sourceMissingInfo.longitude
            model.place = sourceMissingInfo.place
            model.situation = sourceMissingInfo.situation
            model.correspondence = sourceMissingInfo.correspondence
            model.contact = sourceMissingInfo.contact
            model.bookId = sourceBook.bookId
            model.classification = sourceBook.classification
            model.name = sourceBook.name
            model.iconUrl = sourceBook.iconImagePath
            model.sizeImageUrl = sourceBook.sizeImagePath
            model.sideImageUrl = sourceBook.sideImagePath
            model.charaImageUrl = sourceBook.charaImagePath
            model.gender = sourceBook.gender
            model.length = sourceBook.length
            model.weight = sourceBook.weight
            model.birthDate = sourceBook.birthDate
            model.feature = sourceBook.feature
            model.collarFeature = sourceBook.collarFeature
            // Any non-blank microchip text counts as having one: null, "" or "  " give false,
            // while "A1" gives true.
            model.hasMicrochip = !sourceBook.microchip.isNullOrBlank()
            return model
        }
    }
}
