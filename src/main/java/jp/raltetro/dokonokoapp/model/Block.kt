/*
 * One block entry, holding its id and the user it refers to.
 */
package jp.raltetro.dokonokoapp.model

interface Block {
    val id: Long
    val user: User
}
