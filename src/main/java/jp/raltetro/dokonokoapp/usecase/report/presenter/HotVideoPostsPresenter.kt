/*
 * Sets up the paged posts list presenter to read its posts through an interactor bound to the
 * given book id.
 */
package jp.raltetro.dokonokoapp.usecase.report.presenter

import jp.raltetro.dokonokoapp.post.presenter.PagedPostsListPresenter
import jp.raltetro.dokonokoapp.usecase.report.domain.HotVideoPostsInteractor

class HotVideoPostsPresenter(val bookId: Long): PagedPostsListPresenter() {

    init {
        interactor = HotVideoPostsInteractor(bookId)
    }
}
