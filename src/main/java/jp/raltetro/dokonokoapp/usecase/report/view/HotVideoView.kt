/*
 * Builds a vertical card for one hot video post: a header row of book elements above a square
 * video area as wide as the screen. The constructor lays out the views once and sends touches on
 * the video through a gesture detector, so that a confirmed single tap starts playback.
 * bindHotVideo then fills the header and the video for a post and can be called again for another
 * one. Header taps go to the presenter.
 */
package jp.raltetro.dokonokoapp.usecase.report.view

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.model.ScaleClass
import jp.raltetro.dokonokoapp.api.util.scaleUrlBy
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.post.view.BookHeaderElement
import jp.raltetro.dokonokoapp.post.view.PostHeaderView
import jp.raltetro.dokonokoapp.post.view.PostImageView
import jp.raltetro.dokonokoapp.usecase.report.presenter.ReportPresenter
import jp.raltetro.dokonokoapp.view.util.ImageLoader
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class HotVideoView(context: Context) : LinearLayout(context) {

    /** 人気動画ヘッダ */
    private var booksHeader: PostHeaderView? = null
    /** 人気動画 */
    private var videoView: PostImageView? = null
    /**
     * This is assigned from outside; while it is null, header taps do nothing.
     */
    var presenter: ReportPresenter? = null

    init {
        orientation = LinearLayout.VERTICAL

        // ヘッダーの追加
        booksHeader = ankoView({ PostHeaderView(it) }) {
            setPadding(dimen(R.dimen.book_header_margin_left), dimen(R.dimen.book_header_margin_top),
                    dimen(R.dimen.book_header_margin_right), dimen(R.dimen.book_header_margin_bottom))
            // The minimum height is the sum of the top and bottom margin, padding and icon
            // dimensions, so an empty header still keeps one row's height; for example, margins
            // 8+8, paddings 4+4 and a 24 icon give 48 px.
            minimumHeight = dimen(R.dimen.book_header_margin_top) + dimen(R.dimen.book_header_margin_bottom) +
                    dimen(R.dimen.book_header_padding_top) + dimen(R.dimen.book_header_padding_bottom) +
                    dimen(R.dimen.book_header_image_size)
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        frameLayout {
            videoView = ankoView({ HotVideoImageView(it) }) {
                setIsRoundedCorner(false)
                setIsVideo(true)
                setLayoutParams(matchParent, matchParent)

                getContentVideoView()?.apply {
                    // 子にフォーカスを持たせないようにする
                    isFocusable = false
                    isFocusableInTouchMode = false
                }
            }.lparams(width = matchParent, height = matchParent)
            // Width and height both use the screen width, which makes the area square, with a 28dp
            // gap below it.
            layoutParams = LinearLayout.LayoutParams(ScreenInfo.width, ScreenInfo.width).apply {
                setMargins(0, 0, 0, dip(28))
            }
        }

        videoView?.apply {
            setOnTouchListener(object : View.OnTouchListener {
                private val gestureDetector = GestureDetector(context,
                        object: GestureDetector.SimpleOnGestureListener() {

                            // SimpleOnGestureListener also handles double taps, so this fires only
                            // after the double-tap timeout passes without a second tap, and a
                            // double tap never starts playback.
                            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean { // シングルタップ
                                // 動画の再生
                                this@HotVideoView.videoView?.playVideo()
                                return super.onSingleTapConfirmed(e)
                            }

                            override fun onDoubleTap(e: MotionEvent): Boolean { // ダブルタップ
                                return super.onDoubleTap(e)
                            }

                            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                                return super.onSingleTapUp(e)
                            }

                        })

                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    gestureDetector.onTouchEvent(event)
                    // Consuming every event, including the initial down, keeps the rest of each
                    // gesture coming to this listener so the detector can recognise taps.
                    return true
                }
            })
        }

        videoView?.getContentVideoView()?.apply {
            // 子にフォーカスを持たせないようにする
            clearFocus()
        }
    }

    /**
     * Can be called again for another post because the header is emptied first; if the post has no
     * books list, the header stays empty.
     */
    fun bindHotVideo(post: Post) {

        // ヘッダーの要素削除
        booksHeader?.removeAllViews()

        // ヘッダーの要素追加
        post.books?.filter { // 除外する条件（動画人気は不要）
            // Hot video, hot book and tag books are dropped; every other book becomes one header
            // element, in list order.
            it.type != BookType.HOT_VIDEO && it.type != BookType.HOT_BOOK && it.type != BookType.TAG
        }?.forEachIndexed { _, book ->
            booksHeader?.let { header ->
                BookHeaderElement().createView(AnkoContext.create(context, Unit)).apply {

                    (findViewById(R.id.book_header_text_view) as TextView).text = book.name
                    ImageLoader.load(book.iconUrl, findViewById(R.id.book_header_image_view) as ImageView)

                    setPadding(0, dimen(R.dimen.book_header_padding_top), 0, dimen(R.dimen.book_header_padding_bottom))
                    layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                        rightMargin = dimen(R.dimen.book_header_margin_item)
                    }

                    // Each element captures its own book, so a tap reports that book to the
                    // presenter.
                    setOnClickListener {
                        presenter?.onBookPressed(book)
                    }

                    // 親にヘッダーの要素追加
                    header.addView(this)
                }
            }
        }

        // 動画の各プロパティ
        videoView?.apply {

            getContentVideoView()?.videoUri = post.videoUrl
            // The preview image is requested at the 720 scale class and loaded for size 720 to
            // match.
            getContentView().loadUrlForSize(post.imageUrl?.scaleUrlBy(ScaleClass.S720), 720)
        }
    }
}
