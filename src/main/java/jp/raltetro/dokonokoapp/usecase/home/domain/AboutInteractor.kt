/*
 * Reads the bundled raw license resource through the app-wide context and returns its whole
 * content as UTF-8 text.
 */
package jp.raltetro.dokonokoapp.usecase.home.domain

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.R

class AboutInteractor {

    fun getLicenseText(): String {
        val inputStream = RaltetroApp.context.resources.openRawResource(R.raw.libraries_we_use)
        return inputStream.use { stream -> ByteArray(stream.available()).also { stream.read(it) }.run { String(this, Charsets.UTF_8) } }
    }

}
