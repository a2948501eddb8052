/*
 * Holds an editable, all-nullable snapshot of a Book and turns edits into request parameters.
 * instance fills it from a Book, copy makes a second snapshot, isEquals compares every field, and
 * transformToParamsByDiff puts into a map only the fields that differ from another snapshot,
 * reading changed images from disk and Base64-encoding them. Diffing an edited object against a
 * copy taken before editing therefore yields only the edited fields. The @Parcel annotation lets
 * the object pass between Android components through its Parcelable wrapper.
 */
package jp.raltetro.dokonokoapp.book.model

import android.util.Base64

import java.io.File
import java.util.Date

import jp.raltetro.dokonokoapp.api.util.formatForWebAPI
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.ClassificationKind

import org.parceler.Parcel

@Parcel
class EditingBook {

    /**
     * The wrapper's read creates instances through this no-argument constructor before filling
     * fields one by one, so it must stay.
     */
    constructor() {}

    /**
     * type and state are copied and compared like every other field, but transformToParamsByDiff
     * never puts them in the parameter map.
     */
    var type: String? = null
    var state: String? = null

    var bookId: Long? = null
    /**
     * The image fields start as URLs taken from the Book. transformToParamsByDiff treats a changed
     * value as a local file path and reads it with File(it).readBytes(), so any value that differs
     * from the baseline must name a readable file.
     */
    var coverImagePath: String? = null
    var iconImagePath: String? = null
    var name: String? = null
    var gender: String? = null
    /**
     * Stores the name of book.classification; transformToParamsByDiff turns it back into an id
     * with ClassificationKind.getId.
     */
    var classification: String? = null
    var weight: Double? = null
    var length: Double? = null
    var birthDate: Date? = null
    var profile: String? = null
    var feature: String? = null
    var collarFeature: String? = null
    var microchip: String? = null
    var license: String? = null
    var memorialComment: String? = null

    var sizeImagePath: String? = null
    var sideImagePath: String? = null
    var charaImagePath: String? = null

    companion object {
        /**
         * Copies field by field, renaming on the way: petState becomes state, description becomes
         * profile, licenseNumber becomes license, and each *Url becomes the matching *ImagePath. A
         * null classification stays null.
         */
        fun instance(book: Book): EditingBook {
            val e = EditingBook()
            e.bookId = book.id
            e.type = book.type
            e.state = book.petState
            e.coverImagePath = book.coverUrl
            e.iconImagePath = book.iconUrl
            e.name = book.name
            e.gender = book.gender
            e.classification = book.classification?.name
            e.weight = book.weight
            e.length = book.length
            e.birthDate = book.birthDate
            e.profile = book.description
            e.feature = book.feature
            e.collarFeature = book.collarFeature
            e.microchip = book.microchip
            e.license = book.licenseNumber
            e.memorialComment = book.memorialComment
            e.sizeImagePath = book.sizeImageUrl
            e.sideImagePath = book.sideImageUrl
            e.charaImagePath = book.charaImageUrl

            return e
        }
    }

    /**
     * Assigns each field by reference, so birthDate's Date object is shared with the source.
     * Changing that Date in place changes both snapshots, and isEquals would still report them
     * equal.
     */
    fun copy(): EditingBook {
        val e = EditingBook()
        e.bookId = bookId
        e.type = type
        e.state = state
        e.coverImagePath = coverImagePath
        e.iconImagePath = iconImagePath
        e.name = name
        e.gender = gender
        e.classification = classification
        e.weight = weight
        e.length = length
        e.birthDate = birthDate
        e.profile = profile
        e.feature = feature
        e.collarFeature = collarFeature
        e.microchip = microchip
        e.license = license
        e.memorialComment = memorialComment
        e.sizeImagePath = sizeImagePath
        e.sideImagePath = sideImagePath
        e.charaImagePath = charaImagePath

        return e
    }

    /**
     * Uses Kotlin's null-safe == on every field that copy copies, so a fresh copy() compares equal
     * and two objects with all fields null are equal.
     */
    fun isEquals(another: EditingBook): Boolean {
        return bookId == another.bookId &&
                type == another.type &&
                state == another.state &&
                coverImagePath == another.coverImagePath &&
                iconImagePath == another.iconImagePath &&
                name == another.name &&
                gender == another.gender &&
                classification == another.classification &&
                weight == another.weight &&
                length == another.length &&
                birthDate == another.birthDate &&
                profile == another.profile &&
                feature == another.feature &&
                collarFeature == another.collarFeature &&
                microchip == another.microchip &&
                license == another.license &&
                memorialComment == another.memorialComment &&
                sizeImagePath == another.sizeImagePath &&
                sideImagePath == another.sideImagePath &&
                charaImagePath == another.charaImagePath
    }

    /**
     * The receiver is the edited snapshot and another is the baseline. A key is added only when
     * the field differs and the receiver's value is not null, so clearing a field to null sends
     * nothing. Text fields that became blank are sent as a key with a null value, and name is sent
     * only when not blank. Example: profile "" against baseline "hi" gives description -> null.
     * The map is empty when nothing differs.
     */
    fun transformToParamsByDiff(another: EditingBook): HashMap<String, String?> {
        val m = HashMap<String, String?>()
        coverImagePath?.let { if (coverImagePath != another.coverImagePath) {
            // Each image becomes a data URI prefix followed by the file's bytes in Base64. A
            // missing file makes readBytes throw out of this method.
            m.put("cover", "data:image/jpg;base64," + Base64.encodeToString(File(it).readBytes(), 0))
        } }
        iconImagePath?.let { if (iconImagePath != another.iconImagePath) {
            m.put("icon", "data:image/png;base64," + Base64.encodeToString(File(it).readBytes(), 0))
        } }
        sizeImagePath?.let { if (sizeImagePath != another.sizeImagePath) {
            m.put("size_image", "data:image/jpg;base64," + Base64.encodeToString(File(it).readBytes(), 0))
        } }
        sideImagePath?.let { if (sideImagePath != another.sideImagePath) {
            m.put("side_image", "data:image/jpg;base64," + Base64.encodeToString(File(it).readBytes(), 0))
        } }
        charaImagePath?.let { if (charaImagePath != another.charaImagePath) {
            m.put("chara_image", "data:image/jpg;base64," + Base64.encodeToString(File(it).readBytes(), 0))
        } }
        if (name != another.name) {
            // A blank name is left out, so a name can never be cleared through this map.
            name?.let { if (!it.isBlank()) m.put("name", it) }
        }
        if (gender != another.gender) {
            gender?.let { m.put("gender", it) }
        }
        if (classification != another.classification) {
            classification?.let {
                val id = ClassificationKind.getId(it)
                m.put("pet_classification_id", "$id")
            }
        }
        if (weight != another.weight) {
            // The string is Kotlin's Double text, for example 4.5 gives "4.5" and 5.0 gives "5.0".
            weight?.let { m.put("weight", "$it") }
        }
        if (length != another.length) {
            length?.let { m.put("length", "$it") }
        }
        if (birthDate != another.birthDate) {
            // The text format of the date comes from the formatForWebAPI extension.
            birthDate?.let { m.put("birth_date", it.formatForWebAPI()) }
        }
        if (profile != another.profile) {
            // A blank value keeps the key but maps it to null, unlike name, which is left out when
            // blank.
            profile?.let { m.put("description", if (it.isNotBlank()) it else null) }
        }
        if (feature != another.feature) {
            feature?.let { m.put("feature", if (it.isNotBlank()) it else null) }
        }
        if (collarFeature != another.collarFeature) {
            collarFeature?.let { m.put("collar_feature", if (it.isNotBlank()) it else null) }
        }
        if (microchip != another.microchip) {
            microchip?.let { m.put("microchip", if (it.isNotBlank()) it else null) }
        }
        if (license != another.license) {
            license?.let { m.put("license_number", if (it.isNotBlank()) it else null) }
        }
        if (memorialComment != another.memorialComment) {
            memorialComment?.let { m.put("memorial_comment", if (it.isNotBlank()) it else null) }
        }

        return m
    }

}
