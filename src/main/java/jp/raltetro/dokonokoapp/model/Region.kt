/*
 * A region given by optional state and country strings.
 */
package jp.raltetro.dokonokoapp.model

interface Region {
    val state: String?
    val country: String?
}
