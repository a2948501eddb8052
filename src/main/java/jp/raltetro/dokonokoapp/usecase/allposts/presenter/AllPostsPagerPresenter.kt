/*
 * Supplies PostsPagerPresenter's paging behaviour with an AllPostsInteractor as its data source,
 * assigned once when the presenter is constructed.
 */
package jp.raltetro.dokonokoapp.usecase.allposts.presenter

import jp.raltetro.dokonokoapp.post.domain.PostsListInteractor
import jp.raltetro.dokonokoapp.post.presenter.PostsPagerPresenter
import jp.raltetro.dokonokoapp.usecase.allposts.domain.AllPostsInteractor

class AllPostsPagerPresenter : PostsPagerPresenter() {
    override val interactor : PostsListInteractor
    init {
        interactor = AllPostsInteractor()
    }
}
