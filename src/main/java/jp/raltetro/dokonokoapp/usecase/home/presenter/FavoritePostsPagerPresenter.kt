package jp.raltetro.dokonokoapp.usecase.home.presenter

import jp.raltetro.dokonokoapp.post.domain.PostsListInteractor
import jp.raltetro.dokonokoapp.post.presenter.PostsPagerPresenter
import jp.raltetro.dokonokoapp.usecase.home.domain.FavoritesInteractor

class FavoritePostsPagerPresenter : PostsPagerPresenter() {

    /**
     * One interactor is created per presenter, and interactor always returns that same instance.
     */
    override val interactor: PostsListInteractor = FavoritesInteractor()
}
