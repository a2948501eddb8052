/*
 * Shows the search results for one target and query in a full-screen list. A SearchPresenter loads
 * the data, and a SearchResultAdapter renders it. The companion factory stores the target's
 * ordinal and the query in the fragment's arguments, and onCreate rebuilds the presenter and
 * adapter from them, so the fragment relies on those arguments being set. Lifecycle callbacks are
 * forwarded to the presenter as they happen. The presenter answers through the view methods, each
 * of which changes adapter state and then redraws the whole list.
 */
package jp.raltetro.dokonokoapp.search.view

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.search.presenter.SearchPresenter
import jp.raltetro.dokonokoapp.view.AdditionalLoadableView
import jp.raltetro.dokonokoapp.view.util.scrollToBottomListener
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.toast

class SearchResultFragment<M> : Fragment(), AdditionalLoadableView<String, List<M>> {

    private lateinit var presenter: SearchPresenter<M>
    private lateinit var adapter: SearchResultAdapter<M>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enum is rebuilt by index, so this depends on Target's declaration order being the
        // same when the ordinal is written and read.
        val target = SearchPresenter.Target.values()[arguments.getInt(ARGS_TARGET_ORDINAL)]
        presenter = SearchPresenter(target)
        presenter.setQuery(arguments.getString(ARGS_QUERY))
        adapter = SearchResultAdapter(presenter, target)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            UI {
                frameLayout {
                    recyclerView {
                        layoutManager = LinearLayoutManager(activity)
                        adapter = this@SearchResultFragment.adapter
                        // Reaching the end of the list asks the presenter for more items, which
                        // come back through addItems.
                        addOnScrollListener(scrollToBottomListener() { presenter.onAdditionalLoad() })
                    }.lparams(matchParent, matchParent)
                }
            }.view

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.viewCreated(this)
    }

    override fun onStart() {
        super.onStart()
        presenter.viewStarted(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.viewResumed()
    }

    override fun onPause() {
        super.onPause()
        presenter.viewPaused()
    }

    override fun onStop() {
        super.onStop()
        presenter.viewStopped()
    }

    override fun setItems(items: List<M>) {
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    override fun addItems(items: List<M>) {
        // A new combined list is built, so 20 rows plus 10 loaded gives 30, and
        // notifyDataSetChanged then rebinds every row.
        adapter.items = adapter.items + items
        adapter.notifyDataSetChanged()
    }

    override val lastQuery: String? get() = null

    /**
     * Clears the items and both flags, returning the adapter to its initial empty state.
     */
    override fun reset() {
        adapter.items = emptyList()
        adapter.isSearching = false
        adapter.isEnded = false
        adapter.notifyDataSetChanged()
    }

    override fun reload() {}

    override fun setIsEnded(ended: Boolean) {
        adapter.isEnded = ended
        adapter.notifyDataSetChanged()
    }

    override fun refreshDidEnd() {}

    fun startSearching() {
        adapter.isSearching = true
        adapter.notifyDataSetChanged()
    }

    fun showError(msg: String) {
        activity.toast(msg)
    }

    companion object {

        private val ARGS_TARGET_ORDINAL = "targetOrdinal"
        private val ARGS_QUERY = "query"

        fun <M> instance(target: SearchPresenter.Target, query: String?) =
                SearchResultFragment<M>().also {
                    it.arguments =
                            Bundle().also {
                                it.putInt(ARGS_TARGET_ORDINAL, target.ordinal)
                                // A null query is stored as an empty string, so onCreate always
                                // reads back a non-null query.
                                it.putString(ARGS_QUERY, query ?: "")
                            }
                }

    }

}
