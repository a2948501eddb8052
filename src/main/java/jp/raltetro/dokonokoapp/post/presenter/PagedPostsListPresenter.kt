/*
 * Pages the posts list by passing the last shown post's pageId as the next query.
 */
package jp.raltetro.dokonokoapp.post.presenter

open class PagedPostsListPresenter: PostsListPresenter() {

    override fun nextQuery(): Long? = view?.posts?.lastOrNull()?.pageId
}
