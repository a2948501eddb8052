/*
 * Holds a single visitor id string.
 */
package jp.raltetro.dokonokoapp.model

interface Visitor {
    val visitorId: String
}
