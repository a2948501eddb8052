/*
 * Feeds a RecyclerView with one cell per book, followed by a single trailing footer that shows
 * loading progress. The owning view assigns books and isEnded directly, and neither assignment
 * notifies the adapter, so a rebind is needed before they appear. Taps on a book cell go to the
 * presenter's onSelectBook.
 */
package jp.raltetro.dokonokoapp.book.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.book.presenter.BooksListPresenter
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.view.FooterProgressView
import org.jetbrains.anko.dimen

class BooksListAdapter(val presenter: BooksListPresenter): RecyclerView.Adapter<BooksListAdapter.ViewHolder>() {

    companion object {
        val VIEWTYPE_BOOK = 0
        val VIEWTYPE_INDICATOR = 1
    }

    var books: List<Book> = listOf()

    var isEnded: Boolean = false

    override fun getItemCount(): Int {
        // One extra row is added for the footer: 3 books give 4 items, and an empty list still
        // shows the footer.
        return books.count() + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The footer sits at index books.size, for example position 3 when there are 3 books.
        return if (position == books.size) VIEWTYPE_INDICATOR else VIEWTYPE_BOOK
    }

    class ViewHolder(val cell: View): RecyclerView.ViewHolder(cell)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when(viewType) {
            VIEWTYPE_BOOK -> {
                val cell = BooksListCell(parent.context)
                ViewHolder(cell).also { holder ->
                    cell.setOnClickListener {
                        // The position is read at click time rather than captured at creation, so
                        // it follows moves; getOrNull skips NO_POSITION (-1) or an index past the
                        // list.
                        books.getOrNull(holder.adapterPosition)?.let { presenter.onSelectBook(it) }
                    }
                }
            }
            VIEWTYPE_INDICATOR -> {
                val progress = FooterProgressView(parent.context).apply {
                    setPadding(
                            top = parent.context.dimen(R.dimen.footer_progress_top_padding),
                            bottom = parent.context.dimen(R.dimen.footer_progress_bottom_padding_large)
                    )
                }
                ViewHolder(progress)
            }
            else -> {
                throw IllegalStateException("undefined view type")
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.itemViewType) {
            VIEWTYPE_BOOK -> {
                val cell = holder.cell as BooksListCell
                cell.bindBook(books[position])
            }
            VIEWTYPE_INDICATOR -> {
                val cell = holder.cell as FooterProgressView
                // The footer takes the isEnded value current at bind time.
                cell.setNoProgress(isEnded)
            }
            else -> {
                throw IllegalStateException("undefined view type.")
            }
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        when(holder.itemViewType) {
            VIEWTYPE_INDICATOR -> {
                // nothing to clear
            }
            VIEWTYPE_BOOK -> {
                val cell = holder.cell as BooksListCell
                // Book cells are cleared before reuse; the footer holds no per-item state.
                cell.clear()
            }
        }
    }
}
