/*
 * A list fragment that reads a book id from its arguments and wires a hot video presenter and a
 * plain posts adapter into the base list.
 */
package jp.raltetro.dokonokoapp.usecase.report.view

import android.os.Bundle
import jp.raltetro.dokonokoapp.post.view.PostsListAdapter
import jp.raltetro.dokonokoapp.post.view.PostsListFragment
import jp.raltetro.dokonokoapp.usecase.report.presenter.HotVideoPostsPresenter

/**
 * 人気動画の一覧を表示するFragment
 */
class HotVideoPostsFragment : PostsListFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Expects the arguments bundle that instance() sets; a missing key reads as 0.
        val bookId = arguments.getLong(ARGS_BOOK_ID)
        presenter = HotVideoPostsPresenter(bookId)
        adapter = PostsListAdapter(activity)
    }

    companion object {
        private val ARGS_BOOK_ID = "bookId"

        fun instance(bookId: Long) = HotVideoPostsFragment().apply { arguments = Bundle().apply {
            putLong(ARGS_BOOK_ID, bookId)
        }}
    }

}
