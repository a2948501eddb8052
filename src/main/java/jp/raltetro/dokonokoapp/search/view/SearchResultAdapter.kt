/*
 * Adapter that lists search results from a SearchPresenter in a RecyclerView. Each item in items
 * gets a SearchResultCell, and one extra row at the end is either a progress footer or, when
 * nothing was found and the search has ended, a "no result" text. Callers set items, isSearching
 * and isEnded. The row count and row types are derived from those three fields on every call.
 * Tapping a cell passes its item to presenter.onSelectItem.
 */
package jp.raltetro.dokonokoapp.search.view

import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.search.presenter.SearchPresenter
import jp.raltetro.dokonokoapp.view.FooterProgressView

import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SearchResultAdapter<M>(
    val presenter: SearchPresenter<M>,
    val target: SearchPresenter.Target
) :
    RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {

    companion object {
        private const val TYPE_RESULT: Int = 0
        private var TYPE_INDICATOR = 1
        private var TYPE_NO_RESULT = 2
    }

    /**
     * Indexed directly by adapter position when binding, so position i shows items[i].
     */
    var items: List<M> = emptyList()
    var isSearching = false
    var isEnded = false

    override fun getItemCount(): Int {
        // Rows appear only while isSearching, so the list is empty otherwise, even if items has
        // entries. With 3 items while searching, the count is 4: three results plus the trailing
        // row.
        return if (isSearching) items.size + 1 else 0
    }

    /**
     * Branch order matters. With no items, position 0 is the only row and must be checked before
     * the items.size branch, which would also match 0. With 3 items, positions 0–2 are results and
     * 3 is the indicator. With 1 item, the range 1..0 is empty, so position 1 falls through to the
     * indicator.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                if (items.isEmpty()) {
                    if (isEnded) {
                        TYPE_NO_RESULT
                    } else TYPE_INDICATOR
                } else {
                    TYPE_RESULT
                }
            }
            in 1..(items.size - 1) -> {
                TYPE_RESULT
            }
            items.size -> {
                TYPE_INDICATOR
            }
            else -> error("out of range: $position.")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder: ViewHolder
        when (viewType) {
            TYPE_RESULT -> {
                val cell = SearchResultCell<M>(parent.context, target)
                holder = ViewHolder(cell)
                cell.setOnClickListener {
                    // The position is read at click time rather than captured at creation, because
                    // holders are reused. getOrNull ignores NO_POSITION (-1) or an index past the
                    // current list.
                    items.getOrNull(holder.adapterPosition)?.let { presenter.onSelectItem(it) }
                }
            }
            TYPE_INDICATOR -> {
                holder = ViewHolder(FooterProgressView(parent.context).also {
                    it.setPadding(
                        parent.context.dimen(R.dimen.footer_progress_top_padding),
                        parent.context.dimen(R.dimen.footer_progress_bottom_padding_large)
                    )
                })
            }
            TYPE_NO_RESULT -> {
                holder = ViewHolder(TextView(parent.context).also { textView ->
                    textView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        textView.context.dimen(R.dimen.app_font).toFloat()
                    )
                    textView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    textView.text = Resource.loadString(R.string.search_no_result)
                    textView.layoutParams = FrameLayout.LayoutParams(
                        matchParent,
                        wrapContent
                    ).also { it.margin = textView.context.dip(8) }
                })
            }
            else -> {
                // Any view type other than the three constants throws an IllegalStateException.
                error("unsupported viewtype")
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_RESULT -> {
                @Suppress("UNCHECKED_CAST")
                (holder.itemView as SearchResultCell<M>).bind(items[position])
            }
            TYPE_INDICATOR -> {
                val cell: FooterProgressView = holder.itemView as FooterProgressView
                // Once the search has ended, the footer row stays but shows no progress.
                cell.setNoProgress(isEnded)
            }
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        when (holder.itemViewType) {
            TYPE_RESULT -> {
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
