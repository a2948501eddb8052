package jp.raltetro.dokonokoapp.post.view

import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

class PostsListAdapter (
        parent: FragmentActivity
    ) : PostsViewAdapter() {
    /**
     * This is a weak reference so the adapter does not keep the activity alive; once the activity
     * is gone, building a view throws.
     */
    val ref = WeakReference<FragmentActivity>(parent)

    override fun createPostView(parent: ViewGroup): View {
        val view = PostsListElementView(parent.context, ref.get()!!)
        view.layoutParams = ViewGroup.LayoutParams(
                matchParent,
                wrapContent
        )
        return view
    }

    override fun onBindPostView(view: View, position: Int) {
        val view = view as PostsListElementView
        // Each row holds one post, so position indexes items directly.
        view.load(items[position])
    }

    override fun onPostViewRecycled(view: View) {
        val view = view as PostsListElementView
        view.reset()
    }
}
