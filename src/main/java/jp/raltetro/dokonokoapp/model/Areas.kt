/*
 * Groups the posts and books of one area as two read-only lists.
 */
package jp.raltetro.dokonokoapp.model

interface Areas {
    val posts: List<Post>
    val books: List<Book>
}
