/*
 * Maps pet kind strings to numeric ids and to localized labels, and labels back to kinds.
 */
package jp.raltetro.dokonokoapp.model

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource

object ClassificationKind {
    val DOG = "dog"
    val CAT = "cat"

    /**
     * DOG gives 1 and CAT gives 2; any other string throws IllegalStateException instead of
     * returning a default id.
     */
    fun getId(kind: String): Long {
        return when (kind) {
            DOG -> 1L
            CAT -> 2L
            else -> {
                throw IllegalStateException("undefined classification")
            }
        }
    }

    /**
     * Unlike getId, a null or unknown kind returns null rather than throwing.
     */
    fun readable(kind: String?): String? = when (kind) {
        DOG -> Resource.loadString(R.string.pet_kind_dog)
        CAT -> Resource.loadString(R.string.pet_kind_cat)
        else -> null
    }

    /**
     * Reverses readable by comparing against the labels loaded on each call, so only text equal to
     * the current localized label matches and anything else gives null.
     */
    fun kind(readable: String?): String? = when (readable) {
        Resource.loadString(R.string.pet_kind_dog) -> DOG
        Resource.loadString(R.string.pet_kind_cat) -> CAT
        else -> null
    }
}
