/*
 * Backs a RecyclerView with one square image cell per Post, followed by one trailing MoreButton
 * cell. Each post cell is a FrameLayout wrapping a URLImageView. The image view carries an id so
 * that onBindViewHolder can find it and load the post's imageUrl. A tap on a post cell resolves
 * the post at the holder's current position and sends it to presenter.onPostTap. A tap on the
 * trailing cell calls presenter.onAreaPostsTap.
 */
package jp.raltetro.dokonokoapp.usecase.area.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.usecase.area.presenter.AreaPresenter
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent

class AreaTopPostsViewAdapter(val presenter: AreaPresenter) : RecyclerView.Adapter<AreaTopPostsViewAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    var items: List<Post> = listOf()

    override fun getItemCount(): Int = items.size + 1 // "もっと見る"を表示するボタンの分

    /**
     * With 5 posts, positions 0 to 4 are TYPE_POST and position 5 is TYPE_MORE. An empty list
     * shows only the trailing cell.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        items.size -> TYPE_MORE
        else -> TYPE_POST
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder? = when(viewType) {
        TYPE_POST -> {
            val imageView = URLImageView(parent.context).apply {
                // The holder keeps no field for the image, so this id is the only way
                // onBindViewHolder reaches it.
                id = R.id.area_post_image_view
                layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
            }
            val cell = FrameLayout(parent.context).apply {
                this.addRipple()
                // MarginLayoutParams carries the 1dp right margin that separates neighbouring
                // squares of area_post_size.
                layoutParams = ViewGroup.MarginLayoutParams(
                        dimen(R.dimen.area_post_size),
                        dimen(R.dimen.area_post_size)).apply {
                    setMargins(0, 0, dip(1), 0)
                }
                addView(imageView)
            }
            val holder = ViewHolder(cell)
            cell.setOnClickListener {
                // getOrNull returns null when adapterPosition is NO_POSITION (-1), so such a tap
                // is ignored.
                items.getOrNull(holder.adapterPosition)?.let { presenter.onPostTap(it) }
            }
            holder
        }
        TYPE_MORE -> {
            val cell = MoreButton(parent.context)
            // The trailing cell matches the post square so the row keeps a uniform height.
            cell.layoutParams = ViewGroup.LayoutParams(cell.context.dimen(R.dimen.area_post_size),
                    cell.context.dimen(R.dimen.area_post_size))
            val holder = ViewHolder(cell)
            cell.setOnClickListener {
                presenter.onAreaPostsTap()
            }
            holder
        }
        else -> throw IllegalStateException("unsupported item view type")
    }

    /**
     * The trailing cell shows no per-position content, so only post cells are bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_POST -> {
                val imageView = holder.itemView.findViewById(R.id.area_post_image_view) as URLImageView
                imageView.loadUrl(items[position].imageUrl)
            }
        }
    }

    companion object {
        private const val TYPE_POST = 0
        private var TYPE_MORE = 1
    }
}
