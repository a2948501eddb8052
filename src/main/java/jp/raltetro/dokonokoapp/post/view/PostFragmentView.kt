/*
 * Builds a pull-to-refresh screen for a post: a white SwipeRefreshLayout wraps a scroll view
 * holding a PostsListElementView. The constructor runs createView before it attaches the refresh
 * listener, because both lateinit fields are assigned only inside createView. A swipe calls
 * presenter.refresh(). load and pauseVideo forward to the list element. endRefresh only clears the
 * spinner, so the refresh indicator keeps spinning until something calls it after the refresh
 * finishes.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Context
import android.graphics.Color
import android.support.v4.app.FragmentActivity
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.FrameLayout
import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.presenter.PostPresenter
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class PostFragmentView(
    context: Context,
    val presenter: PostPresenter,
    parent: FragmentActivity
) :
    FrameLayout(context),
    AnkoComponent<PostFragmentView>
{

    /**
     * Held weakly so this view does not keep the activity alive. It is read only once, while
     * createView builds the content view.
     */
    private val refParent = WeakReference(parent)
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var contentView: PostsListElementView

    init {
        addView(createView(AnkoContext.create(context, this)))
        swipeRefreshLayout.setOnRefreshListener {
            presenter.refresh()
        }
    }

    override fun createView(ui: AnkoContext<PostFragmentView>): View {
        with(ui) {
            owner.swipeRefreshLayout = swipeRefreshLayout {
                backgroundColor = Color.WHITE
                scrollView {
                    // The activity may already be gone here, and then building the view throws.
                    owner.contentView = PostsListElementView(context, refParent.get()!!).apply {
                        setPadding(
                            0, 0, 0,
                            context.dimen(R.dimen.app_bottom_padding)
                        )
                    }
                    addView(owner.contentView)
                }
            }
            // The refresh layout, not the ui context, is returned, and the constructor adds it as
            // this frame's only child.
            return owner.swipeRefreshLayout
        }
    }

    fun load(data: Post) {
        contentView.load(data)
    }

    fun endRefresh(){
        swipeRefreshLayout.isRefreshing = false
    }

    fun pauseVideo() {
        contentView.pauseVideo()
    }

}
