/*
 * Holds a mutable draft of a user's profile that Parceler can serialize, and turns it into the
 * parameters sent when editing that user. instance seeds the draft from a User. transformToParams
 * decides which fields are left out, which are sent, and which are sent as null.
 */
package jp.raltetro.dokonokoapp.user.model

import android.util.Base64
import java.io.File
import jp.raltetro.dokonokoapp.api.util.isFile
import jp.raltetro.dokonokoapp.model.User
import org.parceler.Parcel

@Parcel
class EditingUser {
    var userId: Long? = null
    var accountId: String? = null
    var avatarIconPath: String? = null
    var name: String? = null
    var introduction: String? = null
    var place: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var language: String? = null
    var email: String? = null

    companion object {
        /**
         * language and email are not copied from User. They stay null, so they are left out of the
         * parameters unless set later.
         */
        fun instance(user: User): EditingUser {
            val editingUser = EditingUser()
            editingUser.userId = user.id
            editingUser.accountId = user.accountId
            editingUser.avatarIconPath = user.avatarUrl
            editingUser.name = user.name
            editingUser.introduction = user.introduction
            editingUser.place = user.place
            editingUser.latitude = user.latitude
            editingUser.longitude = user.longitude
            return editingUser
        }
    }

    fun transformToParams(): HashMap<String, String?> {
        val params = HashMap<String, String?>()
        if (accountId != null) {
            params["account_id"] = accountId
        }
        // The whole file is read into memory and sent as a base64 data URI. Paths for which isFile
        // is false are not sent.
        if (avatarIconPath != null && avatarIconPath!!.isFile()) {
            val icon = Base64.encodeToString(File(avatarIconPath)
                    .readBytes(), Base64.DEFAULT)
            params["avatar"] = "data:image/jpg;base64,$icon"
        }
        if (name != null && !name!!.isBlank()) {
            params["name"] = name
        }
        if (introduction != null) {
            // A blank introduction is sent as an explicit null, while a null introduction is not
            // sent at all.
            params["introduction"] = if (!introduction!!.isBlank()) { introduction } else { null }
        }
        // Place and coordinates are sent together and only when all three are non-null. A blank
        // place sends null for all three keys.
        if (place != null && latitude != null && longitude != null) {
            params["place"] = if (place!!.isBlank()) { null } else place
            params["latitude"] = if (place!!.isBlank()) { null } else latitude.toString()
            params["longitude"] = if (place!!.isBlank()) { null } else longitude.toString()
        }
        if (language != null) {
            params["lang"] = language
        }
        if (email != null) {
            params["email"] = email
        }
        return params
    }
}
