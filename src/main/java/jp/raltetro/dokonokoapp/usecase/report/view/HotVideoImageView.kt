/*
 * Extends the post image view with a play mark centred over its content, and ties the mark to the
 * player callbacks: it is hidden when playback starts and shown again on pause or completion. The
 * inherited video mark setter is overridden to do nothing, and the prepared callback only
 * refreshes the mute button.
 */
package jp.raltetro.dokonokoapp.usecase.report.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.post.view.PostImageView
import org.jetbrains.anko.imageView
import org.jetbrains.anko.wrapContent

/**
 * ホット動画画像ビュー
 */
class HotVideoImageView(context: Context) : PostImageView(context) {

    /** 再生マークの画像ビュー */
    private var playbackImageView: ImageView? = null

    /**
     * The mark is created once at construction, so it is visible until the first start callback
     * hides it.
     */
    init {
        // 再生マークの生成
        playbackImageView = imageView {
            setImageResource(R.drawable.raltetro_video_preview_playback)
            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }
    }

    /**
     * 動画付き時のみ表示されるビデオマークを非表示にするためにオーバーライドする。
     */
    override fun setIsShowVideoMark(flg: Boolean) {
    }

    /**
     * 動画の準備完了時にミュートボタンを更新する
     */
    override fun onPlayerPrepared() {
        invalidateMuteButton()
    }

    /**
     * プレイヤーが再生開始時に、再生マークを非表示にする。
     */
    override fun onPlayerStarted() {
        playbackImageView?.visibility = View.INVISIBLE
    }

    /**
     * プレイヤーが停止時に、再生マークを表示にする。
     */
    override fun onPlayerPaused() {
        playbackImageView?.visibility = View.VISIBLE
    }

    /**
     * プレイヤーが再生完了した際に、再生マークを表示にする。
     */
    override fun onPlayerCompletion() {
        playbackImageView?.visibility = View.VISIBLE
    }
}
