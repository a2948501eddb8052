/*
 * Shows the blocked users as a pull-to-refresh list that loads more when scrolled to the bottom,
 * and passes lifecycle, refresh, additional-load and unblock events to BlockListPresenter. The
 * AdditionalLoadableView methods replace, append or clear the adapter's items and report the page
 * count back as lastQuery. The _isEnded flag set through setIsEnded stops further loads until
 * reset. Each row wraps a UsersListCell with an overflow button whose popup hands that row's Block
 * to the presenter for unblocking.
 */
package jp.raltetro.dokonokoapp.usecase.home.view

import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Block
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.usecase.home.presenter.BlockListPresenter
import jp.raltetro.dokonokoapp.user.view.UsersListCell
import jp.raltetro.dokonokoapp.view.AdditionalLoadableView
import jp.raltetro.dokonokoapp.view.ListDividerItemDecoration
import jp.raltetro.dokonokoapp.view.ModalActivity
import jp.raltetro.dokonokoapp.view.SimpleDialog
import jp.raltetro.dokonokoapp.view.util.scrollToBottomListener
import jp.raltetro.dokonokoapp.view.util.addRipple
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.swipeRefreshLayout

/**
 * ブロック済みユーザのリストを表示するActivity
 */
class BlockListActivity : ModalActivity(), AdditionalLoadableView<Long, List<Block>> {
    private val presenter = BlockListPresenter()
    /**
     * The adapter holds the presenter so a row's unblock menu can report straight to it.
     */
    private val adapter = ListAdapter(presenter)
    /**
     * Counts the pages now shown: setItems and reset set it to 1 and each addItems adds one, so
     * after setItems and two addItems it is 3.
     */
    private var page = 1L
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * While true, reaching the bottom of the list requests nothing more; only setIsEnded and reset
     * change it.
     */
    private var _isEnded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept so showRefreshing and endRefreshing can toggle the spinner later; it stays null
        // until onCreate builds the layout.
        swipeRefreshLayout = swipeRefreshLayout {
            backgroundColor = Color.WHITE

            // 引っ張ってのreloadの実行
            setOnRefreshListener { presenter.onRefresh() }

            recyclerView {
                adapter = this@BlockListActivity.adapter
                layoutManager = LinearLayoutManager(this@BlockListActivity)
                addItemDecoration(ListDividerItemDecoration(this@BlockListActivity))

                // 画面下にまでスクロールした時のadditional load実行
                addOnScrollListener(scrollToBottomListener {
                    // Once the end is flagged, bottom-scroll events are ignored instead of asking
                    // the presenter for another page.
                    if (!_isEnded) {
                        presenter.onAdditionalLoad()
                    }
                })
            }
        }

        title = Resource.loadString(R.string.settings_block_list)

        // Called last, so the list and adapter already exist when the presenter gets this view.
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

    override fun setItems(items: List<Block>) {
        // Replaces the whole list and restarts the page count, as after a refresh.
        page = 1L
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    override fun addItems(items: List<Block>) {
        page += 1L
        // Builds a new list with the extra items appended and counts one more page.
        adapter.items += items
        adapter.notifyDataSetChanged()
    }

    override val lastQuery: Long get() = page

    /**
     * Returns to an empty first page and allows additional loads again.
     */
    override fun reset() {
        _isEnded = false
        page = 1L
        adapter.items = emptyList()
        adapter.notifyDataSetChanged()
    }

    /**
     * Only redraws the current items, leaving the page count and the end flag unchanged.
     */
    override fun reload() {
        adapter.notifyDataSetChanged()
    }

    override fun refreshDidEnd() {
        endRefreshing()
    }

    override fun setIsEnded(ended: Boolean) {
        _isEnded = ended
    }

    /**
     * 更新中状態の表示
     */
    fun showRefreshing() {
        swipeRefreshLayout?.isRefreshing = true
    }

    /**
     * 全更新の終了
     */
    fun endRefreshing() {
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * ブロック解除の確認ダイアログを表示
     */
    fun confirmUnblock(callback: (Boolean) -> Unit) {
        // The callback runs only when OK is pressed, and then with true; this code never calls it
        // with false.
        SimpleDialog
                .instance(message = Resource.loadString(R.string.settings_unblock_confirm), positiveButtonTitle = R.string.settings_unblock_confirm_ok)
                .apply { onOk = { callback(true) } }
                .show(fragmentManager, "")
    }

    private class ListAdapter(val presenter: BlockListPresenter) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        var items = emptyList<Block>()
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The listener below reads the holder when clicked, so it uses the row's position at
            // that moment, which stays right after items shift.
            lateinit var holder: ViewHolder
            ViewHolder.BlockUserListCell(UsersListCell(parent.context)).apply {
                holder = ViewHolder(this)

                // Block解除メニュー
                menuButton.setOnClickListener {
                    PopupMenu(parent.context, it).apply {
                        menu.add(R.string.settings_unblock).setOnMenuItemClickListener {
                            // getOrNull makes the click a no-op when the holder has no position or
                            // its index is past the list; returning true marks the click as
                            // handled.
                            items.getOrNull(holder.adapterPosition)?.let { presenter.onUnblock(it) }
                            true
                        }
                    }.show()
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val block = items[position]

            (holder.itemView as ViewHolder.BlockUserListCell).cell.bindUser(block.user)
        }

        class ViewHolder(itemView: BlockUserListCell) : RecyclerView.ViewHolder(itemView) {
            /**
             * Lays the menu button over the user cell at its right edge inside one FrameLayout.
             */
            class BlockUserListCell(val cell: UsersListCell) : FrameLayout(cell.context) {
                val menuButton: ImageButton

                init {
                    addView(cell)

                    menuButton = imageButton {
                        addRipple()
                        layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                            gravity = Gravity.RIGHT
                        }
                        setImageResource(R.drawable.ic_more_vert_black_24dp)
                    }
                }
            }
        }
    }
}
