/*
 * Backs a RecyclerView with one cell per Book, followed by one trailing MoreButton cell. Book
 * cells are built in code with Anko. Each shows an icon loaded from the book's iconUrl above its
 * name. A tap on a book cell looks up the book at the holder's current position and sends it to
 * presenter.onBookTap. A tap on the trailing cell calls presenter.onAreaBooksTap.
 */
package jp.raltetro.dokonokoapp.usecase.area.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.usecase.area.presenter.AreaPresenter
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class AreaTopBooksViewAdapter(val presenter: AreaPresenter) : RecyclerView.Adapter<AreaTopBooksViewAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The click listeners read this list when the tap happens, so a tap resolves against whatever
     * list is assigned at that moment.
     */
    var items: List<Book> = listOf()

    override fun getItemCount(): Int = items.size + 1 // "もっと見る"を表示するボタンの分

    /**
     * Only the slot just past the last book is TYPE_MORE. With 3 books, positions 0 to 2 are
     * TYPE_BOOK and position 3 is TYPE_MORE. An empty list yields only the trailing cell at
     * position 0.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        items.size -> TYPE_MORE
        else -> TYPE_BOOK
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder? = when (viewType) {
        TYPE_BOOK -> {
            val cell = BookViewComponent(parent.context)
            val holder = ViewHolder(cell)
            cell.setOnClickListener {
                // adapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending,
                // and getOrNull then returns null, so the tap is dropped instead of throwing.
                items.getOrNull(holder.adapterPosition)?.let { presenter.onBookTap(it) }
            }
            holder
        }
        TYPE_MORE -> {
            val cell = MoreButton(parent.context)
            // Sizing the trailing cell with the same dimens as a book cell keeps every cell in the
            // row the same size.
            cell.layoutParams = ViewGroup.LayoutParams(cell.context.dimen(R.dimen.area_book_width),
                    cell.context.dimen(R.dimen.area_book_height))
            val holder = ViewHolder(cell)
            cell.setOnClickListener {
                presenter.onAreaBooksTap()
            }
            holder
        }
        else -> throw IllegalStateException("undefined item view type")
    }

    /**
     * Only book cells get per-position data; the trailing cell needs no binding.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when(holder.itemViewType) {
            TYPE_BOOK -> {
                val cell = holder.itemView as BookViewComponent
                cell.imageView.loadUrl(items[position].iconUrl)
                cell.textView.text = items[position].name
            }
        }
    }

    companion object {
        private const val TYPE_BOOK = 0
        private var TYPE_MORE = 1
    }

    /**
     * The cell is its own AnkoComponent, so createView can fill the lateinit views through owner.
     */
    internal class BookViewComponent(context: Context) : FrameLayout(context), AnkoComponent<BookViewComponent> {
        lateinit var imageView: URLImageView
        lateinit var textView: TextView

        init {
            // This runs in init, so imageView and textView are set before onBindViewHolder first
            // reads them.
            addView(createView(AnkoContext.create(context, this)))
            this.addRipple()
        }

        override fun createView(ui: AnkoContext<BookViewComponent>): View = with(ui) {
            verticalLayout {
                layoutParams = FrameLayout.LayoutParams(dimen(R.dimen.area_book_width), dimen(R.dimen.area_book_height))
                gravity = Gravity.CENTER_HORIZONTAL
                // The view is assigned to owner, which is this cell, so the fields point at the
                // inflated views. The icon is 80dp square, with margins of 6dp at the sides and
                // 10dp at the top.
                owner.imageView = ankoView({ URLImageView(it) }) {}.lparams(dip(80), dip(80)) {
                    setMargins(dip(6), dip(10), dip(6), 0)
                }
                owner.textView = textView {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    // A long name stays on one line and is cut with an ellipsis at the end.
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    setPadding(dip(6), dip(4), dip(6), dip(6))
                }.lparams(matchParent, wrapContent)
            }
        }
    }
}
