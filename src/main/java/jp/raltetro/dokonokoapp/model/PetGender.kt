/*
 * Maps gender strings to localized labels and icons, and labels back to gender strings.
 */
package jp.raltetro.dokonokoapp.model

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource

object PetGender {
    val MALE = "male"
    val FEMALE = "female"

    /**
     * A null or unknown gender returns null.
     */
    fun readable(gender: String?): String? = when (gender) {
        MALE -> Resource.loadString(R.string.pet_gender_male)
        FEMALE -> Resource.loadString(R.string.pet_gender_female)
        else -> null
    }

    /**
     * Loads the icon through the application context on each call; any other value, including
     * null, yields no drawable.
     */
    fun drawable(gender: String?): Drawable? = when (gender) {
        MALE -> ContextCompat.getDrawable(RaltetroApp.context, R.drawable.raltetro_gender_male)
        FEMALE -> ContextCompat.getDrawable(RaltetroApp.context, R.drawable.raltetro_gender_female)
        else -> null
    }

    /**
     * Reverses readable by comparing with labels loaded on each call, so only text equal to the
     * current localized label matches; anything else, including null, returns null.
     */
    fun gender(readable: String?): String? = when (readable) {
        Resource.loadString(R.string.pet_gender_male) -> MALE
        Resource.loadString(R.string.pet_gender_female) -> FEMALE
        else -> null
    }
}
