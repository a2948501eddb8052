/*
 * Shows up to six post thumbnails as square cells in a RelativeLayout: one large cell two columns
 * wide and five small ones, mirrored when isFlipped is set. loadPosts assigns posts to cells in
 * order, builds a url list aligned with the cells and lays the cells out. Images load later, in
 * the next onLayout, driven by the shouldLoad flag that loadPosts and cancelLoading set and
 * onLayout clears. isFlipped must be set before loadPosts, since layout reads it there.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.model.ScaleClass
import jp.raltetro.dokonokoapp.api.util.scaleUrlBy
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.view.URLImageView
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import jp.raltetro.dokonokoapp.view.util.toPixel
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.margin
import org.jetbrains.anko.relativeLayout

class PostsGridImageGroupView(context: Context) : FrameLayout(context) {
    companion object {
        /**
         * Each entry's order is its cell's index, and its id lets the RelativeLayout rules in
         * orderViews refer to that cell.
         */
        enum class ContainerID(val id : Int) {
            ID_CONTAINER1(R.id.grid_image_view_1),
            ID_CONTAINER2(R.id.grid_image_view_2),
            ID_CONTAINER3(R.id.grid_image_view_3),
            ID_CONTAINER4(R.id.grid_image_view_4),
            ID_CONTAINER5(R.id.grid_image_view_5),
            ID_CONTAINER6(R.id.grid_image_view_6)
        }
    }

    /**
     * Urls waiting for the next onLayout, indexed by cell. An empty string means nothing to load.
     */
    private var urls = listOf<String>()
    private val views = Array(ContainerID.values().size, {
        PostImageGridView(context).apply {
            this.getContentView().isClickable = true
        }
    })
    var isFlipped = false
    private var shouldLoad = false

    init {
        val ids = ContainerID.values()
        // Parent RelativeLayout that holds the grid cells
        val ui = object : AnkoComponent<PostsGridImageGroupView> {
            override fun createView(ui: AnkoContext<PostsGridImageGroupView>): View {
                return ui.relativeLayout {
                    id = R.id.grid_parent_view
                }
            }
        }
        val relativeView = ui.createView(AnkoContext.create(context, this)) as ViewGroup
        // Cell i gets the id of the i-th ContainerID, so urls[i], views[i] and the layout rules
        // all name the same cell.
        views.forEachIndexed { index, postImageGridView ->
            postImageGridView.id = ids[index].id
            relativeView.addView(postImageGridView)
        }

        addView(relativeView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    fun loadPosts(item: List<Post>) {
        val urlList = ArrayList<String>()
        // This is read before the loop because a changed cell sets shouldLoad, while unchanged
        // cells need to know whether the earlier urls were still unloaded.
        val pending = shouldLoad
        views.forEachIndexed { index, postImageGridView ->
            if (index < item.size) {
                // A cell already showing this post gets an empty url so its image is not reloaded,
                // unless its load is still pending, which keeps urls index-aligned with views.
                if (postImageGridView.postId != item[index].postId) {
                    postImageGridView.postId = item[index].postId
                    postImageGridView.getContentView().clearImage()
                    postImageGridView.setIsVideo(item[index].videoUrl?.isNotEmpty() ?: false)
                    // A post with no image url gets an empty string, which onLayout skips.
                    val url = item[index].imageUrl?.scaleUrlBy(ScaleClass.S480) ?: ""
                    urlList.add(url)
                    shouldLoad = true
                } else {
                    urlList.add(if (pending) urls.getOrElse(index) { "" } else "")
                }
            } else {
                // Cells past the end of the list are emptied and add no url. With three posts,
                // urls holds three entries and cells 4 to 6 stay blank.
                postImageGridView.postId = 0L
                postImageGridView.getContentView().clearImage()
                postImageGridView.setIsVideo(false)
            }
        }
        urls = urlList
        orderViews()
    }

    /**
     * Stops each cell's image load and flags the current urls for reloading on the next layout
     * pass.
     */
    fun cancelLoading() {
        views.forEach {
            it.getContentView().cancelLoading()
        }
        shouldLoad = true
    }

    /**
     * Empties every cell but leaves urls and shouldLoad as they are.
     */
    fun resetPosts() {
        views.forEach {
            it.getContentView().clearImage()
            it.setIsVideo(false)
            it.postId = 0L
        }
    }

    /**
     * Each cell reports its current postId, which is 0 for an empty cell.
     */
    fun setOnClickListener(l: (Long) -> Unit) {
        views.forEach {
            it.setOnClickListener { cell: PostImageView ->
                l((cell as PostImageGridView).postId)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // This runs once per loadPosts that brought new posts or after cancelLoading, not on every
        // layout pass.
        if (shouldLoad) {
            shouldLoad = false
            // urls can be shorter than views, so only the first urls.size cells are visited.
            urls.forEachIndexed { index, s ->
                val imageView = views[index].getContentView() as URLImageView
                if (s.isNotEmpty()) {
                    imageView.loadUrl(s)
                }
            }
        }
    }

    private fun orderViews() {
        val relative = findViewById<ViewGroup>(R.id.grid_parent_view)
        val items = Array(relative.childCount, { index ->
            relative.getChildAt(index)
        })

        val margin = 1.toPixel()
        // The column unit is a third of the screen width; for example, 1080 px gives 360.
        val width = ScreenInfo.width / 3
        for (view in items.sortedBy { id }) {
            val params = RelativeLayout.LayoutParams(width, width).apply {
                this.margin = margin
            }

            val viewWidth = when (view.id) {
                // Unflipped, cell 1 is two units wide, so with 360 px units and a 3 px margin it
                // is 720 - 6 = 714 px square. Flipped, it takes one unit and cell 2 gets the
                // double width.
                ContainerID.ID_CONTAINER1.id -> ((if (isFlipped) width else width * 2) - margin * 2)
                ContainerID.ID_CONTAINER2.id -> {
                    params.addRule(RelativeLayout.RIGHT_OF, ContainerID.ID_CONTAINER1.id)
                    ((if (isFlipped) width * 2 else width) - margin * 2)
                }
                // Cell 3 goes under whichever of cells 1 and 2 is single width, on that side,
                // filling the space beside the large cell.
                ContainerID.ID_CONTAINER3.id -> {
                    if (isFlipped) {
                        params.addRule(RelativeLayout.BELOW, ContainerID.ID_CONTAINER1.id)
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)

                    } else {
                        params.addRule(RelativeLayout.BELOW, ContainerID.ID_CONTAINER2.id)
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    (width - margin * 2)
                }
                // Cells 4 to 6 form a row of single cells below cell 3, placed left to right.
                ContainerID.ID_CONTAINER4.id -> {
                    params.addRule(RelativeLayout.BELOW, ContainerID.ID_CONTAINER3.id)
                    (width - margin * 2)
                }
                ContainerID.ID_CONTAINER5.id -> {
                    params.addRule(RelativeLayout.RIGHT_OF, ContainerID.ID_CONTAINER4.id)
                    params.addRule(RelativeLayout.BELOW, ContainerID.ID_CONTAINER3.id)
                    (width - margin * 2)
                }
                ContainerID.ID_CONTAINER6.id -> {
                    params.addRule(RelativeLayout.RIGHT_OF, ContainerID.ID_CONTAINER5.id)
                    params.addRule(RelativeLayout.BELOW, ContainerID.ID_CONTAINER3.id)
                    (width - margin * 2)
                }
                else -> 0
            }
            // Both sides are set to the same value, so every cell is square.
            params.width = viewWidth
            params.height = viewWidth
            view.layoutParams = params
            (view as PostImageGridView).setLayoutParams(viewWidth, viewWidth)
            invalidate()
            // The layout request leads to onLayout, where any pending urls are loaded.
            requestLayout()
        }
    }
}
