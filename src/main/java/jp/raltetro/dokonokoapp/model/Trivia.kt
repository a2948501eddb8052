/*
 * A trivia item with an id and a description.
 */
package jp.raltetro.dokonokoapp.model

interface Trivia {
    val id: Long
    val description: String
}
