/*
 * Reuses the posts pager screen with its presenter set to FavoritePostsPagerPresenter, so the
 * pager shows that presenter's posts.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import jp.raltetro.dokonokoapp.post.presenter.PostsPagerPresenter
import jp.raltetro.dokonokoapp.post.view.PostsPagerActivity
import jp.raltetro.dokonokoapp.usecase.home.presenter.FavoritePostsPagerPresenter

class FavoritePostsPagerActivity : PostsPagerActivity() {
    override var presenter: PostsPagerPresenter = FavoritePostsPagerPresenter()
}
