/*
 * Supplies the paging strategy for posts around fixed coordinates. The first load (from == null)
 * asks for page 1. Later loads pass null as page and use the `from` cursor instead. Every request
 * uses the same page size and `within` divided by 1000 in integer steps.
 */
package jp.raltetro.dokonokoapp.usecase.area.domain

import jp.raltetro.dokonokoapp.api.model.Constants
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.domain.PostsListInteractor

class AreaPostsInteractor(val latitude: Double,
                          val longitude: Double,
                          val within: Int //m
                          ) : PostsListInteractor() {
    override fun getPostsStrategy(): (from: Long?, onSuccess: (List<Post>) -> Unit, onFailure: (RaltetroError) -> Unit) -> Unit = { from, onSuccess, onFailure ->
        postsServerRepository.searchPost(if (from == null) 1 else null, from, Constants.POSTS_LOAD_AMOUNT_IN_PAGE, latitude, longitude, within / 1000, onSuccess, onFailure)
    }
}
