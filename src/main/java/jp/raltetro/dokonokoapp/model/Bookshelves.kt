/*
 * Hot posts together with the recommend, newbie and popular tag shelves.
 */
package jp.raltetro.dokonokoapp.model

interface Bookshelves {
    val hotPosts: List<HotPost>
    val recommend: Bookshelf
    val newbie: Bookshelf
    val popularTag: Bookshelf
}
