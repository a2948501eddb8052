package jp.raltetro.dokonokoapp.usecase.home.presenter

import jp.raltetro.dokonokoapp.post.domain.PostsListInteractor
import jp.raltetro.dokonokoapp.post.presenter.PostsPagerPresenter
import jp.raltetro.dokonokoapp.usecase.home.domain.FavoritesInteractor

class FavoritePostsPagerPresenter : PostsPagerPresenter() {

    /**
     * One interactor is created per presenter, and getInteractor always returns that same
     * instance.
     */
    private val interactor: PostsListInteractor = FavoritesInteractor()

    override fun getInteractor(): PostsListInteractor = interactor
}
