/*
 * A named shelf of books that carries a code string.
 */
package jp.raltetro.dokonokoapp.model

interface Bookshelf {
    val name: String
    val code: String
    val books: List<Book>
}
