/*
 * Bundles a day's hot posts, poem, three shelves, trivia, movie posts and an optional featured
 * pet.
 */
package jp.raltetro.dokonokoapp.model

interface DailyReport {
    val hotPosts: List<HotPost>
    val poem: Poem
    val recommend: Bookshelf
    val newbie: Bookshelf
    val popularTag: Bookshelf
    val featuredPet: PickupPet?
    val trivia: Trivia
    val recommendedMovie: List<Post>
}
