package jp.raltetro.dokonokoapp.usecase.home.view

import jp.raltetro.dokonokoapp.usecase.home.presenter.HistoryListPresenter

/**
 * The signed-in user's own activity history, listed in sections like the news.
 */
class HistoryListFragment : SectionListFragment() {

    init {
        presenter = HistoryListPresenter()
    }

    override fun onDestroy() {
        presenter.viewDisposed()
        super.onDestroy()
    }
}
