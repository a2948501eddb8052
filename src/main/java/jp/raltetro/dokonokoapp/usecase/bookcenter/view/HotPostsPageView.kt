/*
 * Builds a vertical view with a horizontally paging carousel of hot-post images, and below it a
 * speech-balloon comment next to a staff label. The pager has a fixed, large page count and starts
 * in the middle. The adapter maps each page position onto the post list by modulo, so swiping
 * wraps around in both directions. bindHotPosts swaps in a new list, rebuilds every page and
 * refreshes the balloon for the current page; each page selection refreshes it again. Setting
 * presenter forwards it to the adapter, so image taps and hashtag taps reach the same presenter.
 */
package jp.raltetro.dokonokoapp.usecase.bookcenter.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.HotPost
import jp.raltetro.dokonokoapp.usecase.bookcenter.presenter.BookCenterPresenter
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import jp.raltetro.dokonokoapp.view.util.addHashTagLinks

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4.viewPager
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class HotPostsPageView(context: Context) : LinearLayout(context) {
    private val pager: ViewPager
    var presenter: BookCenterPresenter? = null
        set(value) {
            field = value
            (pager.adapter as? HotPostsPagerAdapter)?.presenter = value
        }

    init {
        orientation = LinearLayout.VERTICAL
        pager = viewPager {
            // The pager height is the screen width minus the margin and edge on both sides. Page
            // width is the pager width minus the same amount of side padding, so pages come out
            // square when the pager spans the full screen width.
            val width = ScreenInfo.width -
                    dimen(R.dimen.bookcenter_pager_margin) * 2 - // 左右のマージンに幅を引いたものをさらに指定して、いい感じにする
                    dimen(R.dimen.bookcenter_pager_edge) * 2     // 左右の画面端寄り幅指定分
            layoutParams = LinearLayout.LayoutParams(matchParent, width)
            val pagerSidePadding = dimen(R.dimen.bookcenter_pager_margin) + dimen(R.dimen.bookcenter_pager_edge)
            setPadding(pagerSidePadding, 0, pagerSidePadding, 0)
            // With clipToPadding off, neighbouring pages are drawn inside the side padding and
            // peek in at the edges.
            clipToPadding = false
        }
        linearLayout {
            frameLayout {
                backgroundResource = R.drawable.raltetro_pickup_balloon
                // Assigns the lateinit commentText during init, before bindComment can ever read
                // it.
                commentText = textView() {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                    setPadding(0, dip(14), dip(12), dip(14))
                    maxWidth = dip(200)
                }.lparams {
                    gravity = Gravity.CENTER
                }
            }.lparams(width = dip(222), height = dip(100))
            textView {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        ContextCompat.getDrawable(context, R.drawable.raltetro_pickup_cat),
                        null,
                        null)
                setText(R.string.raltetro_staff)
            }.lparams {
                gravity = Gravity.BOTTOM
            }
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                margin = dip(20)
            }
        }
        pager.apply {
            adapter = HotPostsPagerAdapter()
            pageMargin = dimen(R.dimen.bookcenter_pager_margin)
            // Page INITIAL_ITEM maps to list index 0 and leaves about 500 pages of swiping room on
            // each side.
            currentItem = HotPostsPagerAdapter.INITIAL_ITEM
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    bindComment(position)
                }
            })
        }
    }

    fun getPager() = pager
    fun bindHotPosts(hotPosts: List<HotPost>) {
        val it = (pager.adapter as HotPostsPagerAdapter)
        it.hotPosts = hotPosts
        it.notifyDataSetChanged()
        // Changing the data does not fire onPageSelected, so the comment for the current page is
        // bound explicitly here.
        bindComment(pager.currentItem)
    }

    private fun bindComment(position: Int) {
        val adapter = pager.adapter as HotPostsPagerAdapter
        val index = adapter.transformToListPosition(position)
        // transformToListPosition returns -1 for an empty list, so the balloon keeps its old text
        // until posts arrive.
        if (index < 0 || index > adapter.hotPosts.size - 1)
            return
        commentText.text = adapter.hotPosts[index].pageComment
        // The presenter is read when a tag is pressed, so a presenter assigned later still
        // receives the tap.
        commentText.addHashTagLinks { presenter?.onTagPressed(it) }
    }

    lateinit var commentText: TextView

    private class HotPostsPagerAdapter : PagerAdapter() {
        var presenter: BookCenterPresenter? = null
        var hotPosts = emptyList<HotPost>()

        override fun getCount(): Int {
            // The count does not depend on the list size. Pages exist even with no posts, and
            // instantiateItem then adds an empty image view.
            return PAGER_COUNT
        }

        override fun getItemPosition(`object`: Any?): Int {
            // Reporting every page as gone makes notifyDataSetChanged destroy and re-create all
            // live pages with the new list.
            return POSITION_NONE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val iv = HotPostImageView(container.context)
            val it = transformToListPosition(position)
            if (it >= 0 && it <= hotPosts.size - 1) {
                val hotPost = hotPosts[it]
                iv.loadUrl(hotPost.imageUrl)
                // first() throws if a post has no books.
                val firstBook = hotPost.books.first()
                iv.setText(firstBook.name)
                val postId = hotPost.postId
                iv.apply {
                    setOnClickListener { presenter?.onPostPressed(postId) }
                }
            }
            container.addView(iv)
            return iv
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val iv = obj as HotPostImageView
            // Clears the image before the view is detached so a removed page keeps no loaded
            // picture.
            iv.clearImage()
            container.removeView(iv)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * Kotlin's % keeps the sign of the dividend, so negative offsets need the extra
         * add-and-modulo. For example, with 3 posts, position 504 gives 4 % 3 = 1, and position
         * 499 gives (3 + (-1 % 3)) % 3 = 2, the last post.
         */
        fun transformToListPosition(pos: Int): Int {
            return when (hotPosts.size) {
                0 -> -1
                else -> {
                    with(pos - INITIAL_ITEM) {
                        if (this >= 0) {
                            this % hotPosts.size
                        } else {
                            (hotPosts.size + this % hotPosts.size) % hotPosts.size
                        }
                    }
                }
            }
        }

        companion object {
            /**
             * The fixed page count and starting page are shared by every adapter; 500 is the
             * midpoint of 1000.
             */
            private var PAGER_COUNT = 1000
            var INITIAL_ITEM = 500
        }
    }
}
