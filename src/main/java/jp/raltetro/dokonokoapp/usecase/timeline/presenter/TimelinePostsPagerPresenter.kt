/*
 * Makes the generic posts pager load timeline posts by giving it a TimelineIntaractor as its
 * interactor.
 */
package jp.raltetro.dokonokoapp.usecase.timeline.presenter

import jp.raltetro.dokonokoapp.post.domain.PostsListInteractor
import jp.raltetro.dokonokoapp.post.presenter.PostsPagerPresenter
import jp.raltetro.dokonokoapp.usecase.timeline.domain.TimelineIntaractor

class TimelinePostsPagerPresenter : PostsPagerPresenter() {
    override val interactor: PostsListInteractor = TimelineIntaractor()
}
