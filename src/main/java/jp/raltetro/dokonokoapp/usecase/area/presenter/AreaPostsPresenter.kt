/*
 * Lists posts around a coordinate by giving the shared posts-list presenter an AreaPostsInteractor
 * built from the same latitude, longitude and within.
 */
package jp.raltetro.dokonokoapp.usecase.area.presenter

import jp.raltetro.dokonokoapp.account.domain.BlockFilter
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.presenter.PostsListPresenter
import jp.raltetro.dokonokoapp.usecase.area.domain.AreaPostsInteractor

class AreaPostsPresenter(val latitude: Double, val longitude: Double, val within: Int)
    : PostsListPresenter() {

    init { interactor = AreaPostsInteractor(latitude, longitude, within) }

    /**
     * Posts without a userId are checked as user 0.
     */
    override fun filteredResult(src: List<Post>): List<Post> = BlockFilter().exec(src, { it.userId?.toLong() ?: 0L })

}
