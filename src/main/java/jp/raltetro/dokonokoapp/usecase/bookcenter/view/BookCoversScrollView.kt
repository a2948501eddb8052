/*
 * Shows a bookshelf's books as one horizontally scrolling row of cover cells and forwards taps to
 * a report presenter. bindBookshelf replaces the adapter's list and redraws every row. The
 * presenter set on this view is copied into the adapter, and each cell's click listener reads it
 * at tap time, so it can be set before or after binding.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.view

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.book.view.BookCoverIconView
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.Bookshelf
import jp.raltetro.dokonokoapp.usecase.report.presenter.ReportPresenter
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.wrapContent

/**
 * 一行可以横向滑动的图书封面列表
 */
class BookCoversScrollView(context: Context) : FrameLayout(context) {

    private val adapter = ListAdapter()
    private var recyclerView: RecyclerView

    var presenter: ReportPresenter? = null
        set(value) {
            field = value
            adapter.presenter = value
        }

    init {
        recyclerView = recyclerView {
            isFocusable = false
            isFocusableInTouchMode = false
            adapter =this@BookCoversScrollView.adapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
        }
    }

    fun bindBookshelf(bookshelf: Bookshelf) {
        adapter.books = bookshelf.books
        // This is a full refresh with no change detection, so every visible cell is rebound
        // through setBook.
        adapter.notifyDataSetChanged()
    }

    private class ListAdapter : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        var presenter: ReportPresenter? = null

        var books: List<Book> = emptyList()

        override fun getItemCount() = books.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder? {
            val cell = BookCoverIconView(parent.context, BookCoverIconView.STYLE_TITLE_AND_OWNER)
            val holder = ViewHolder(cell)
            cell.setOnClickListener {
                // The position is read at click time rather than at bind time, so a reused holder
                // picks its current book. getOrNull drops the tap when the position is NO_POSITION
                // (-1) or out of range after a data change.
                books.getOrNull(holder.adapterPosition)?.let { presenter?.onBookPressed(it) }
            }
            return holder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.cell.setBook(books[position])
        }

        class ViewHolder(val cell: BookCoverIconView) : RecyclerView.ViewHolder(cell)
    }
}
