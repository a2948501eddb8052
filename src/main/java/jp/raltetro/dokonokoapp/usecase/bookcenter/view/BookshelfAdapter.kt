/*
 * Lists a single header row and then one row per book, so adapter position 0 is the header and
 * position n is items[n - 1]. The header text and the book list are plain fields that are set from
 * outside, and the new values only show after notifyDataSetChanged. Taps on a book row and on its
 * follow control are sent to the presenter with the book under that row at the moment of the tap.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.usecase.bookcenter.presenter.BookshelfPresenter

class BookshelfAdapter(val presenter: BookshelfPresenter)
    : RecyclerView.Adapter<BookshelfAdapter.ViewHolder>() {
    var headerText = ""
    var items = listOf<Book>()

    class ViewHolder(val cell: View) : RecyclerView.ViewHolder(cell)

    companion object {
        private val VIEWTYPE_HEADER = 0
        private val VIEWTYPE_BOOK = 1
    }

    /**
     * The extra row is the header, so an empty list still shows one row.
     */
    override fun getItemCount(): Int = items.size + 1

    override fun getItemViewType(position: Int): Int {
        return when(position) {
            0 -> VIEWTYPE_HEADER
            else -> VIEWTYPE_BOOK
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder? {
        return when(viewType) {
            VIEWTYPE_HEADER -> {
                ViewHolder(BookshelfHeaderCell(parent.context))
            }
            VIEWTYPE_BOOK -> {
                val cell = BookshelfCell(parent.context)
                val holder = ViewHolder(cell)
                // The position is read when the tap happens, not when the holder is made, so a
                // reused holder acts on the book it shows now. For example, adapterPosition 3
                // gives items[2]. A holder with no position gives index -2, getOrNull returns
                // null, and the tap is ignored.
                cell.onClickListener = { items.getOrNull(transformItemPosition(holder.adapterPosition))?.let { presenter.onSelect(it) } }
                // The listener returns the presenter's result, or false when no book matches the
                // position.
                cell.onClickFollowListener = { follow -> items.getOrNull(transformItemPosition(holder.adapterPosition))?.let { presenter.onFollowAction(it, follow) } ?: false }
                holder
            }
            else -> {
                // Only the two view types from getItemViewType can reach here.
                throw IllegalStateException("undefined viewType")
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when(holder.itemViewType) {
            VIEWTYPE_HEADER -> {
                (holder.cell as BookshelfHeaderCell).setText(headerText)
            }
            VIEWTYPE_BOOK -> {
                (holder.cell as BookshelfCell).setBook(items[transformItemPosition(position)])
            }
            else -> {
                throw IllegalStateException("undefined viewType")
            }
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        when(holder.itemViewType) {
            VIEWTYPE_BOOK -> {
                (holder.cell as BookshelfCell).clear()
            }
        }
    }

    // Adapter position 0 is the header row, so book indices are shifted by one
    internal fun transformItemPosition(position: Int): Int {
        // Position 1 maps to items[0]. The header's position 0 would map to -1, so it must never
        // be passed here.
        return position - 1
    }
}
