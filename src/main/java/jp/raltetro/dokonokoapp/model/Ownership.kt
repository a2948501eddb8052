/*
 * Exposes the single isMine flag shared by Book, Post, User and MissingMessage.
 */
package jp.raltetro.dokonokoapp.model

interface Ownership {
    val isMine: Boolean
}
