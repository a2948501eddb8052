/*
 * Holds the mutable state of a lost-pet report while it is being edited, and is marked for
 * Parceler so it can pass between Android components as a Parcelable. Instances start empty for a
 * pet or are filled from a MissingBoardModel. isFilled checks that every required field is set,
 * and transformToParams turns the fields into the string map sent to the Web API.
 * transformToParams uses !! on each required field, so callers should check isFilled first;
 * missingId is carried along but not sent.
 */
package jp.raltetro.dokonokoapp.missing.model

import java.util.Date
import jp.raltetro.dokonokoapp.api.util.formatForWebAPI
import org.parceler.Parcel

/**
 * 迷子情報を編集するクラス
 */
@Parcel
class EditingMissingInfo {

    /** 迷子情報ID */
    var missingId: Long? = null
    /** ペットID */
    var petId: Long? = null
    /** 迷子になった日時 */
    var missingDate: Date? = null
    /** 迷子になった場所 */
    var place: String? = null
    /** 場所(緯度) */
    var latitude: Double? = null
    /** 場所(経度) */
    var longitude: Double? = null
    /** 状況 */
    var situation: String? = null
    /** 対応 */
    var correspondence: String? = null
    /** 連絡先 */
    var contact: String? = null

    companion object {
        /**
         * Only petId is set, so isFilled stays false until the other required fields are filled
         * in.
         */
        fun instance(petId: Long): EditingMissingInfo {
           return EditingMissingInfo().also { it.petId = petId }
        }

        /**
         * missingId is kept from the board entry, and the entry's bookId becomes petId.
         */
        fun instance(from: MissingBoardModel): EditingMissingInfo {
            return EditingMissingInfo().also {
                it.missingId = from.missingId
                it.petId = from.bookId
                it.missingDate = from.missingDate
                it.place = from.place
                it.latitude = from.latitude
                it.longitude = from.longitude
                it.situation = from.situation
                it.correspondence = from.correspondence
                it.contact = from.contact
            }
        }
    }

    // 必須項目がすべて入力されているか？(文字列項目は空白のみも不可)
    fun isFilled(): Boolean =
            petId != null && missingDate != null && place != null && place!!.isNotBlank() && latitude != null
                    && longitude != null && situation != null && situation!!.isNotBlank() && correspondence != null
                    && correspondence!!.isNotBlank() && contact != null && contact!!.isNotBlank()
    // 必須項目が入力されていないか？
    fun isNotFilled(): Boolean = !isFilled()

    // Web API送信用パラメータに変換(未入力の項目があると例外)
    fun transformToParams(): Map<String, String> = mapOf(
            "pet_id" to petId!!.toString(),
            "missing_place" to place!!,
            "latitude" to latitude!!.toString(),
            "longitude" to longitude!!.toString(),
            "situation" to situation!!,
            "correspondence" to correspondence!!,
            "contact" to contact!!,
            "missing_at" to missingDate!!.formatForWebAPI()
    )

    /**
     * 同じ内容を持つ新しいインスタンスを作成する
     */
    fun copy(): EditingMissingInfo {
        // The copy is shallow: missingDate refers to the same Date object, so mutating that Date
        // changes both instances, while reassigning a field of one does not affect the other.
        val editTmp = EditingMissingInfo()
        editTmp.missingId = missingId
        editTmp.petId = petId
        editTmp.missingDate = missingDate
        editTmp.place = place
        editTmp.latitude = latitude
        editTmp.longitude = longitude
        editTmp.situation = situation
        editTmp.correspondence = correspondence
        editTmp.contact = contact
        return editTmp
    }
}
