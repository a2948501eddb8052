package jp.raltetro.dokonokoapp.usecase.home.presenter

import android.view.View
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.home.view.SectionListFragment
import jp.raltetro.dokonokoapp.view.MenuHeaderView

/**
 * Drives a SectionListFragment: its lifecycle, its rows (an optional header, section headers and
 * items) and paging.
 */
interface SectionListPresenter : PresenterLifecycle<SectionListFragment> {
    fun viewDisposed()
    fun headerView(): View?
    fun viewForItem(): View
    fun onBindSection(section: Int, view: MenuHeaderView)
    fun onBindItem(index: Int, view: View)
    fun onSelectItem(index: Int)
    fun onScrollToBottom()
    fun onRefresh()
    fun updateList()
}
