/*
 * Opens a private SharedPreferences file by name; read runs a lambda on it, and write runs one on
 * an editor that is then committed.
 */
package jp.raltetro.dokonokoapp.module.preference

import android.content.Context
import android.content.SharedPreferences

import jp.raltetro.dokonokoapp.RaltetroApp

class Preference(name: String) {
    private val pref = RaltetroApp.context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun<T> read(f: SharedPreferences.() -> T): T {
        return f(pref)
    }
    /**
     * Only the editor the lambda returns is committed, so the lambda should return the chained
     * editor it was given.
     */
    fun write(f: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
        val editor = pref.edit()
        // commit() writes synchronously on the calling thread.
        f(editor).commit()
    }
}
