/*
 * Shows a white panel with a header label above a list of past search words, where each row can be
 * tapped or deleted. The view owns a ViewModel that queries SearchHistoryRepository and pushes the
 * results into the ViewAdapter. Both reach the view only through a WeakReference, so results that
 * arrive after the view is collected are dropped. A tap passes the row's text to the select
 * listener. A delete removes the word from the repository and from the shown list without running
 * a new search.
 */
package jp.raltetro.dokonokoapp.search.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import java.lang.ref.WeakReference

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.search.model.SearchHistoryRepository
import jp.raltetro.dokonokoapp.view.DeletableItemCell

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

class SearchSuggestionsView(context: Context): FrameLayout(context) {
    val model = ViewModel(WeakReference(this))
    val adapter = ViewAdapter(WeakReference(this))
    private var selectListener: ((query: String) -> Unit)? = null

    init {
        backgroundColor = Color.WHITE

        textView(R.string.search_history) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.app_font_min).toFloat())
            textColor = ContextCompat.getColor(context, R.color.blue)
            gravity = Gravity.CENTER_VERTICAL
            padding = dip(16)
            layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent)
        }

        recyclerView {
            backgroundColor = Color.WHITE
            layoutManager = LinearLayoutManager(context)
            adapter = this@SearchSuggestionsView.adapter
            // Leaves room for the header label above the list
            layoutParams = FrameLayout.LayoutParams(matchParent, matchParent).apply {
                setMargins(0, dip(48), 0, 0)
            }
        }
    }

    /**
     * Results replace the list later, when the repository callback runs, not when this returns.
     */
    fun update(query: String?) {
        this.model.update(query)
    }

    fun delete(query: String) {
        this.model.delete(query)
    }

    fun setOnSelectListener(l: ((query: String) -> Unit)?) {
        this.selectListener = l
    }

    class ViewAdapter(val view: WeakReference<SearchSuggestionsView>): RecyclerView.Adapter<ViewAdapter.ViewHolder>() {
        var items: List<String> = listOf()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder? {
            val holder = DeletableItemCell(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            }.let {
                    ViewHolder(it)
            }

            // The holder's position is read at click time because holders are reused for other
            // rows. getOrNull turns an invalid position, such as -1 while a change is pending,
            // into a tap that does nothing.
            holder.cell.setOnClickListener {
                this.view.get()?.let {
                    this.items.getOrNull(holder.adapterPosition)?.let { q -> it.selectListener?.invoke(q) }
                }
            }

            // The delete goes through the view, so the repository and the shown list change
            // together. It is skipped if the view is gone.
            holder.cell.setOnDeleteListener {
                this.items.getOrNull(holder.adapterPosition)?.let { q -> this.view.get()?.delete(q) }
            }

            return holder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The position comes from RecyclerView and stays below getItemCount, so direct
            // indexing is used here.
            holder.cell.text = this.items[position]
        }

        class ViewHolder(val cell: DeletableItemCell): RecyclerView.ViewHolder(cell)
    }

    class ViewModel(val view: WeakReference<SearchSuggestionsView>) {
        val repo = SearchHistoryRepository()

        fun update(query: String?) {
            // A null query is searched as an empty word. If the view was collected before the
            // callback runs, the result is discarded.
            this.repo.find(word = query.orEmpty()) { result ->
                this.view.get()?.adapter?.apply {
                    items = result
                    notifyDataSetChanged()
                }
            }
        }

        fun delete(query: String) {
            this.repo.delete(query)
            this.view.get()?.adapter?.apply {
                // Every entry equal to the query is removed, so duplicates go together. For
                // example, deleting "a" from ["a","b","a"] leaves ["b"].
                items = items.filter { it != query }
                notifyDataSetChanged()
            }
        }
    }
}
