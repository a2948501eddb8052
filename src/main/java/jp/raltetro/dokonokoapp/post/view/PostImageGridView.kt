/*
 * A PostImageView for grid cells: it turns on setIsRespondable at construction, sets up no video
 * surface, and reads its video mark margins from dimension resources.
 */
package jp.raltetro.dokonokoapp.post.view

import android.content.Context
import jp.raltetro.dokonokoapp.R
import org.jetbrains.anko.dimen

class PostImageGridView(context: Context) : PostImageView(context) {

    var postId: Long = 0

    init {
        setIsRespondable(true)
    }

    override fun setVideoSurface() {
        // NOTE:: グリットなので動画は再生しない
    }

    override fun getVideoMarkTopMargin(): Int {
        return context.dimen(R.dimen.post_video_mark_margin_top)
    }

    override fun getVideoMarkRightMargin(): Int {
        return context.dimen(R.dimen.post_video_mark_margin_right)
    }
}
