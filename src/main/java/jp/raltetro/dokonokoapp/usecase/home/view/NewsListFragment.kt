/*
 * Shows a news list through SectionListFragment with a NewsListPresenter. An optional resource
 * type is passed in as a fragment argument, and the filter menu item forwards taps to that
 * presenter.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.usecase.home.presenter.NewsListPresenter

class NewsListFragment : SectionListFragment() {

    companion object {
        private var ARG_RESOURCE_TYPE = "resourceType"

        fun instance(newsType: String?) = NewsListFragment().apply {
            arguments = Bundle().apply {
                // A null type is stored as "", so the isNotBlank check in onCreate skips it and
                // primaryResourceType stays unset.
                putString(ARG_RESOURCE_TYPE, newsType ?: "")
            }
        }
    }

    init {
        // The presenter is set at construction, before onCreate, so the NewsListPresenter casts
        // below hold unless something replaces it.
        presenter = NewsListPresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        arguments.getString(ARG_RESOURCE_TYPE).let {
            if(it.isNotBlank()) {
                val presenter = presenter as NewsListPresenter
                presenter.primaryResourceType = it
            }
        }
    }

    override fun onDestroy() {
        // The presenter is disposed before the superclass tears down.
        presenter.viewDisposed()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_filter, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.filter_item -> {
            val presenter = presenter as NewsListPresenter
            presenter.onClickFilterMenu()
            // Returning true marks the tap as handled; other items go to the superclass.
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

}
