/*
 * Maps the default JVM locale to either JA or EN, reading Locale.getDefault() afresh on each
 * access so a locale change takes effect immediately.
 */
package jp.raltetro.dokonokoapp.model.locale

import java.util.Locale

object UserLocale {
    val JA: String = "ja"
    val EN: String = "en"

    private val systemLangage: String get() = Locale.getDefault().language
    private val systemCountry: String get() = Locale.getDefault().country

    /** ユーザーの利用言語を返却
     * @return ISO 639-1 日本語/ja それ以外/en
     */
    val language: String get() {
        val lang = systemLangage
        return if (lang.startsWith(JA)) {
            JA
        } else if (lang.startsWith(EN)) {
              EN
        } else EN
    }

    /** ユーザーの地域に応じた言語を返却
     * @return 日本/ja それ以外/en
     */
    val locale: String get() {
        val country = systemCountry
        // Goes by country alone: language ja with country US yields EN.
        return if (country.startsWith("JP")) {
            JA
        } else EN
    }
}
