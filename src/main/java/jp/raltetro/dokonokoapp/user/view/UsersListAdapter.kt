/*
 * Backs the user list with one row per user and one extra footer row at the end. The footer shows
 * a progress indicator, turned off through isEnded once nothing more can be loaded. Clicks on user
 * rows go to the presenter's onSelect. users and isEnded are plain fields, so callers must notify
 * the adapter after changing them.
 */
package jp.raltetro.dokonokoapp.user.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.user.presenter.UsersListPresenter
import jp.raltetro.dokonokoapp.view.FooterProgressView
import org.jetbrains.anko.dimen

class UsersListAdapter(val presenter: UsersListPresenter) : RecyclerView.Adapter<UsersListAdapter.ViewHolder>() {
    companion object {
        val VIEWTYPE_USER = 0
        val VIEWTYPE_INDICATOR = 1
    }

    class ViewHolder(val cell: View) : RecyclerView.ViewHolder(cell)

    var users: List<User> = listOf()

    var isEnded = false

    /**
     * The extra item is the footer: 3 users give 4 items.
     */
    override fun getItemCount(): Int = users.size + 1

    /**
     * With 3 users, positions 0 to 2 are users and position 3 is the footer; an empty list gives
     * only the footer at 0.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        users.size -> VIEWTYPE_INDICATOR
        else -> VIEWTYPE_USER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            VIEWTYPE_USER -> {
                val v = UsersListCell(parent.context)
                ViewHolder(v).apply {
                    // The position is read at click time; while no position is known, getOrNull
                    // returns null and the click is ignored.
                    v.setOnClickListener { users.getOrNull(adapterPosition)?.let { presenter.onSelect(it) } }
                }
            }

            VIEWTYPE_INDICATOR -> {
                FooterProgressView(parent.context).let {
                    ViewHolder(it).apply {
                        it.setPadding(
                                parent.context.dimen(R.dimen.footer_progress_top_padding),
                                parent.context.dimen(R.dimen.footer_progress_bottom_padding_large))
                    }
                }
            }

            else -> {
                throw IllegalStateException("undefined view type")
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // The cast holds because onCreateViewHolder builds a UsersListCell for this view type.
            VIEWTYPE_USER -> (holder.cell as UsersListCell).bindUser(users[position])
            // Progress is hidden once isEnded is true.
            VIEWTYPE_INDICATOR -> (holder.cell as FooterProgressView).setNoProgress(isEnded)
            else -> {
                throw IllegalStateException("undefined view type.")
            }
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        when (holder.itemViewType) {
            // Only user cells are cleared before reuse; the footer keeps its state until bound
            // again.
            VIEWTYPE_USER -> (holder.cell as UsersListCell).clear()
        }
    }
}
