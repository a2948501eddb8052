/*
 * Reads a whole file into memory through a read-only RandomAccessFile, and treats a string as a
 * local file path by its prefix.
 */
package jp.raltetro.dokonokoapp.api.util

import java.io.File
import java.io.RandomAccessFile

fun File.toByteArray(): ByteArray {
    return RandomAccessFile(this, "r").use {
        val ret = ByteArray(it.length().toInt())
        it.readFully(ret)
        ret
    }
}

fun String.isFile(): Boolean {
    return this.startsWith("file://") || this.startsWith("/")
}
