/*
 * Downloads a zipped font over Wi-Fi into an app-specific external folder and unpacks it there.
 * download saves the archive as downloadFile, passes it to extract on success, and then deletes
 * it. hasFont checks whether fileName now exists in fontDir. The loading flag is set before the
 * transfer and cleared in both callbacks, which stops overlapping downloads.
 */
package jp.raltetro.dokonokoapp.model.font

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.model.net.NetworkStatus
import jp.raltetro.dokonokoapp.module.net.HttpClient

object FontLoader {
    private var downloadURL = "http://dl.ipafont.ipa.go.jp/IPAexfont/ipaexm00301.zip"
    private var dirName = "fonts"
    private var fileName = "ipaexm.ttf"
    private var loading: Boolean = false

    /**
     * Named after the URL's last path segment, so the archive is stored inside fontDir.
     */
    private val downloadFile = File(fontDir, downloadURL.split("/").last())

    val fontDir: File
        get() {
            val fontDir = File(RaltetroApp.context.getExternalFilesDir(null), dirName)
            if(!fontDir.exists()) {
                fontDir.mkdir()
            }
            return fontDir
        }

    val fontFile: File?
        get() {
            val file = File(fontDir, fileName)
            return if(file.exists()) file else null
        }

    val hasFont: Boolean
        get() = fontFile != null

    fun download(callback: (() -> Unit)? = null) {
        // If any of these conditions fails, nothing happens and the callback is not called.
        if (!hasFont && NetworkStatus.isWiFiConnected() && !loading) {
            downloadFile.apply {
                if (exists()) delete()
            }.createNewFile()

            loading = true
            HttpClient.download(downloadURL, downloadFile, {
                try {
                    // If extraction throws, the possibly partial font file is removed so hasFont
                    // stays false.
                    extract(downloadFile)
                } catch (e: Exception) {
                    File(fontDir, fileName).delete()
                }
                downloadFile.apply {
                    if(exists()) delete()
                }
                loading = false
                callback?.invoke()
            }, {
                loading = false
                callback?.invoke()
            })
        }
    }

    fun extract(file: File) {
        ZipInputStream(FileInputStream(file)).use { zipInputStream ->
            var zipEntry: ZipEntry?
            while((zipInputStream.nextEntry.apply { zipEntry = this }) != null) {
                zipEntry?.let { ze ->
                    val newFile = File(fontDir, File(ze.name).name)
                    BufferedOutputStream(FileOutputStream(newFile)).use { bos ->
                        val buf = ByteArray(1024)
                        do {
                            val len = zipInputStream.read(buf)
                            if (len == -1) {
                                break
                            }
                            bos.write(buf, 0, len)
                        } while (true)
                        zipInputStream.closeEntry()
                    }
                }
            }
        }
    }
}
