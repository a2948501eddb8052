/*
 * Pager screen for the all-posts list, which differs from its base only by using
 * AllPostsPagerPresenter.
 */
package jp.raltetro.dokonokoapp.usecase.allposts.view

import jp.raltetro.dokonokoapp.post.presenter.PostsPagerPresenter
import jp.raltetro.dokonokoapp.post.view.PostsPagerActivity
import jp.raltetro.dokonokoapp.usecase.allposts.presenter.AllPostsPagerPresenter

class AllPostsPagerActivity : PostsPagerActivity() {
    override var presenter: PostsPagerPresenter = AllPostsPagerPresenter()
}
