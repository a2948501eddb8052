/*
 * A classification entry with its id, kind string and name.
 */
package jp.raltetro.dokonokoapp.model

interface Classification {
    val id: Long
    val kind: String
    val name: String
}
