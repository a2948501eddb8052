/*
 * Shows a pull-to-refresh list whose rows are an optional header, section rows and item rows, with
 * all content and row views supplied by a SectionListPresenter. Each IntRange in the items list
 * describes one section: its first is the row index of the section row (not counting the header),
 * and its last is how many item rows follow it. The fragment forwards lifecycle, refresh,
 * scroll-to-bottom and selection events to the presenter, and the presenter pushes data back
 * through setItems, setHasHeader and reload. The private ListAdapter maps flat adapter positions
 * onto section indexes and running item numbers.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.usecase.home.presenter.SectionListPresenter
import jp.raltetro.dokonokoapp.view.MenuHeaderView
import jp.raltetro.dokonokoapp.view.util.progress
import jp.raltetro.dokonokoapp.view.util.scrollToBottomListener
import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.swipeRefreshLayout

/**
 * セクションでリストを分けて表示するFragmentクラス。
 * セクションのインデックスが0からの通し番号となります。
 */
open class SectionListFragment : Fragment() {
    /**
     * プレゼンター。
     * 表示の流れの一部はここで処理されます。
     */
    protected lateinit var presenter: SectionListPresenter
    /**
     * [UI]ブロック内で生成された[RecyclerView]。
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * [UI]ブロック内で生成された[SwipeRefreshLayout]。
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * The presenter is lateinit and is read here and by the adapter, so a subclass must assign it
     * before the view is created.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return UI {
            swipeRefreshLayout = swipeRefreshLayout {
                recyclerView = recyclerView {
                    backgroundColor = 0xFFFFFFFF.toInt()

                    layoutManager = LinearLayoutManager(context)
                    adapter = ListAdapter(presenter)

                    // Fires each time the list reaches its end, so the presenter can load more
                    // rows.
                    addOnScrollListener(scrollToBottomListener {
                        presenter.onScrollToBottom()
                    })
                }

                setOnRefreshListener {
                    presenter.onRefresh()
                }
            }
        }.view
    }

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

    fun setTitle(title: String) {
        (activity as HomeDetailActivity).setTitle(title)
    }

    /**
     * Neither this setter nor setItems redraws the list, so call reload afterwards.
     */
    fun setHasHeader(flag: Boolean) {
        (recyclerView.adapter as ListAdapter).hasHeader = flag
    }

    fun setItems(items: List<IntRange>) {
        (recyclerView.adapter as ListAdapter).items = items
    }

    fun reload() {
        recyclerView.adapter.notifyDataSetChanged()
    }

    /**
     * Stops the pull-to-refresh spinner, which setOnRefreshListener left running.
     */
    fun endRefresh() {
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Does nothing when the fragment is detached, because activity is then null.
     */
    fun showProgress(ignoreTouch: Boolean = true) = activity?.progress(show = true, ignoreTouch = ignoreTouch)

    fun hideProgress() = activity?.progress(show = false)

    fun showError(text: String) = RaltetroApp.toast(text)

    /**
     * Adapter。
     */
    private class ListAdapter(val presenter: SectionListPresenter) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        companion object {
            /**
             * Returned by transformToItemsPosition only for adapter position 0 when hasHeader is
             * true.
             */
            val ITEM_IDX_HEADER = -1

            val VIEWTYPE_HEADER = 1
            val VIEWTYPE_SECTION = 2
            val VIEWTYPE_ITEM = 3
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        var hasHeader: Boolean = false

        var items: List<IntRange> = listOf()

        // Counts one row per section, plus each section's item count, plus the header; for items
        // [0..2, 3..1] with a header that is 1 + 2 + 3 = 6 rows.
        private val totalRowCount: Int
            get() = ((if (hasHeader) 1 else 0) + items.size) + items.map { it.last }.sum()

        override fun getItemCount() = totalRowCount

        override fun getItemViewType(position: Int): Int {
            val itemPos = transformToItemsPosition(position)

            if (itemPos == ITEM_IDX_HEADER) return VIEWTYPE_HEADER

            // A row is a section row only if some range starts exactly at it; every other row is
            // an item row.
            return if (items.any { it.first == itemPos }) VIEWTYPE_SECTION else VIEWTYPE_ITEM
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder? {
            val view = when (viewType) {
                // The !! throws if the presenter returns no header view while hasHeader is true.
                VIEWTYPE_HEADER -> presenter.headerView()!!
                VIEWTYPE_SECTION -> parent.context.UI {
                    addView(MenuHeaderView(ctx).apply {
                        layoutParams = ViewGroup.MarginLayoutParams(matchParent, wrapContent)
                    }, null)
                }.view
                else -> presenter.viewForItem()
            }

            val viewHolder = ViewHolder(view)
            // Only item rows get a click listener, and it reads adapterPosition when the click
            // happens, so it still works after rows shift.
            if (viewType == VIEWTYPE_ITEM) {
                view.setOnClickListener {
                    presenter.onSelectItem(itemPosition(viewHolder.adapterPosition))
                }
            }

            return viewHolder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.itemView

            when(holder.itemViewType) {
                VIEWTYPE_HEADER -> { /* nothing to do */ }
                VIEWTYPE_SECTION -> {
                    val itemPos = transformToItemsPosition(position)
                    // Finds which section starts at this row; if none matches, section index 0 is
                    // passed.
                    var result = 0
                    items.forEachIndexed { i, item ->
                        if (item.first == itemPos) result = i
                    }
                    presenter.onBindSection(result, view as MenuHeaderView)
                }
                else -> {
                    val index = itemPosition(position)
                    presenter.onBindItem(index, view)
                }
            }

        }

        /**
         * ヘッダ込みのポジションを、ヘッダを除いたポジションに変換します。
         */
        private fun transformToItemsPosition(adapterPosition: Int) =
                if (hasHeader) adapterPosition - 1 else adapterPosition

        /**
         * ヘッダとセクション込みのポジションを、アイテムだけの通し番号に変換します。
         */
        private fun itemPosition(adapterPosition: Int): Int {
            // The loop finds the section whose item rows contain itemPos and subtracts the i + 1
            // section rows above it. With items [0..2, 3..1] and a header, adapter position 5
            // gives itemPos 4, which lies in section 1 (3 < 4 <= 4), so the result is 4 - 2 = 2,
            // the third item overall.
            val itemPos = transformToItemsPosition(adapterPosition)

            // Stays 0 when itemPos falls in no section's item rows.
            var result = 0
            items.forEachIndexed { i, item ->
                if(item.first < itemPos && itemPos <= item.first + item.last) result = itemPos - (i + 1)
            }
            return result
        }
    }
}
