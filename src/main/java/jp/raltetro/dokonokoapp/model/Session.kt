/*
 * A session holding one token string.
 */
package jp.raltetro.dokonokoapp.model

interface Session {
    val token: String
}
