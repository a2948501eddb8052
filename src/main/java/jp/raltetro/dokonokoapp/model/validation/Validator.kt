/*
 * Validates user-entered text: names against reserved words, lengths against per-field limits, and
 * mail addresses against a pattern. The name and length checks return a Boolean and pass the first
 * problem to a callback, either the reserved word or a localized message built from the field's
 * label; the mail check returns the normalized address or null.
 */
package jp.raltetro.dokonokoapp.model.validation

import java.text.Normalizer
import java.util.regex.Pattern

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.countCodePoints
import jp.raltetro.dokonokoapp.model.string.Resource

object Validator {
    val restrictedNames = listOf(
            "ドコノコ",
            "ト゛コノコ",
            "どこのこ",
            "Raltetro",
            "Ｄｏｋｏｎｏｋｏ")

    val mailRegex = "[A-Z0-9a-z!#$%&'*+/=?^_`{|}~.-]+@[a-z0-9.-]+\\.[a-z]{2,}"

    /*
    ユーザー名 1~40字
    自己紹介 0~250字
    迷子名 1~40字
    迷子特徴 0~250字
    ペットタグメッセージ 0~40字
    ペットデータマイクロチップ番号 0~40字
    ペットデータ鑑札番号 ０〜４０字
    万が一のメッセージ １～２０字
    シェア用コメント 0~116字
    */
    enum class Target(val min: Int, val max: Int, val resourceKey: Int) {
        /**
         * min and max are compared with countCodePoints() of the input; a min of 0 lets empty
         * input pass, and max is enforced only when above 0.
         */
        UserName(1, 40, R.string.user_edit_name),
        UserBio(0, 250, R.string.user_edit_introduction),
        PetBookName(1, 40, R.string.book_edit_name),
        PetBookDescription(0, 250, R.string.book_edit_profile),
        Feature(0, 250, R.string.book_edit_feature),
        License(0, 40, R.string.book_edit_license),
        Microchip(0, 40, R.string.book_edit_microchip),
        CollarFeature(0, 250, R.string.book_edit_collar_feature),
        Comment(0, 40, R.string.comment),
        MemorialComment(1, 20, R.string.book_edit_memorial_comment),
        CommentForShare(0, 116, R.string.comment),
        PetBookNameForComposer(1, 40, R.string.book_compose_name_hint),
        NotebookName(1, 40, R.string.book_edit_book_name),
        NotebookDescription(1, 250, R.string.book_edit_book_introduction)
    }

    fun isValidName(name: String, violationCallback: (name: String) -> Unit): Boolean {
        // NFKC first, so full-width letters compare like ASCII, e.g. "Ｄｏｋｏｎｏｋｏ" becomes
        // "Raltetro".
        val target = Normalizer.normalize(name, Normalizer.Form.NFKC)
        // Stops at the first reserved word found anywhere in the name, ignoring case, so
        // "myRaltetroCat" fails and the callback gets "Raltetro".
        restrictedNames.forEach { restricted ->
            target.contains(restricted, ignoreCase = true).let {
                if (it) {
                    violationCallback(restricted)
                    return false
                }
            }
        }
        return true
    }

    fun isValidLength(string: String, target: Target, violationCallback: (name: String) -> Unit): Boolean {
        val length = string.countCodePoints()
        if (target.min > 0) {
            if (length == 0) {
                violationCallback(Resource.loadString(R.string.error_validator_input_format, Resource.loadString(target.resourceKey)))
                return false
            }
            if (length < target.min) {
                violationCallback(Resource.loadString(R.string.error_validator_range_format, Resource.loadString(target.resourceKey), target.min, target.max))
                return false
            }
        }
        if(target.max > 0) {
            // The limit is inclusive: for UserName a count of 40 passes and 41 gets the limit
            // message.
            if (target.max >= length) return true
            violationCallback(Resource.loadString(R.string.error_validator_limit_format, Resource.loadString(target.resourceKey), target.max))
            return false
        }
        return true
    }

    fun validateMailAddress(address:String):String?{
        // Spaces are dropped before NFKC, so full-width characters such as ＠ become ASCII before
        // matching, and the returned string is that normalized form.
        val formatted = address.trim().replace(" ", "")
        val nfkc = Normalizer.normalize(formatted, Normalizer.Form.NFKC)
        val patt = Pattern.compile(mailRegex)
        val matcher = patt.matcher(nfkc)
        return if (matcher.matches()) {
            return nfkc
        } else null
    }
}
