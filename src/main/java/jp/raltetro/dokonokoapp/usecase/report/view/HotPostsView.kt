/*
 * Shows a carousel of hot posts under a captioned separator and a speech balloon that shows the
 * selected post's comment. The ViewPager pretends to hold 1000 pages and starts at page 500, and
 * the adapter folds each page number back onto the post list so the user can swipe either way and
 * the posts repeat. Page changes and bindHotPosts both go through onSelectPage, which keeps the
 * indicator and the balloon text in step with the page that is showing. Before bindHotPosts is
 * called, the list is empty and nothing is shown.
 */
package jp.raltetro.dokonokoapp.usecase.report.view

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.HotPost
import jp.raltetro.dokonokoapp.usecase.bookcenter.view.HotPostImageView
import jp.raltetro.dokonokoapp.usecase.report.presenter.ReportPresenter
import jp.raltetro.dokonokoapp.view.IndicatorView
import jp.raltetro.dokonokoapp.view.util.ScreenInfo
import jp.raltetro.dokonokoapp.view.util.addHashTagLinks
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4.viewPager

class HotPostsView(context: Context, val presenter: ReportPresenter) : LinearLayout(context) {

  private val pager: ViewPager
  private var indicator: IndicatorView? = null
  private var commentText: TextView? = null

  init {
    orientation = LinearLayout.VERTICAL
    verticalLayout {
      // Separator line with caption image.
      linearLayout {
        view {
          backgroundResource = R.drawable.raltetro_report_hot_post_separator_tile
        }.lparams(width = 0, height = dip(3)) {
          weight = 1F
          gravity = Gravity.CENTER_VERTICAL
          setMargins(0, 0, dip(8), 0)
        }
        imageView(R.drawable.raltetro_report_hot_post_caption).lparams {
          gravity = Gravity.CENTER_HORIZONTAL
        }
        view {
          backgroundResource = R.drawable.raltetro_report_hot_post_separator_tile
        }.lparams(width = 0, height = dip(3)) {
          weight = 1F
          gravity = Gravity.CENTER_VERTICAL
          setMargins(dip(8), 0, 0, 0)
        }
      }.lparams(width = matchParent, height = wrapContent) {
        setMargins(0, 0, 0, dip(12))
      }

      // Balloon with a text view.
      frameLayout {
        backgroundResource = R.drawable.raltetro_report_hot_post_balloon
        commentText = textView {
          textSize = 15F
          setPadding(dip(12), dip(14), dip(89), dip(14))
          maxWidth = dip(287)
        }.lparams {
          gravity = Gravity.CENTER
        }
      }.lparams(width = dip(287), height = dip(100)) {
        gravity = Gravity.CENTER_HORIZONTAL
      }
    }.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
      setMargins(0, 0, 0, dip(20))
    }

    // Pager
    pager = viewPager {
      // The height is the screen width minus the margin and edge on both sides, which matches the
      // width of a page inside the padding set below, so each page comes out square.
      layoutParams = LinearLayout.LayoutParams(matchParent,
          ScreenInfo.width - dimen(R.dimen.bookcenter_pager_margin) * 2 - dimen(
              R.dimen.bookcenter_pager_edge) * 2).apply {
        setMargins(0, 0, 0, dip(18))
      }
      val pad = dimen(R.dimen.bookcenter_pager_margin) + dimen(R.dimen.bookcenter_pager_edge)
      setPadding(pad, 0, pad, 0)
      // Turning off clipping lets the neighbouring pages show inside the side padding.
      clipToPadding = false
    }

    // Indicator
    indicator = IndicatorView(context).apply {
      layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setMargins(0, 0, 0, dip(28))
      }
    }
    addView(indicator)

    // Setup pager
    pager.adapter = HotPostsPagerAdapter(presenter)
    pager.pageMargin = dimen(R.dimen.bookcenter_pager_margin)
    // Starting in the middle leaves room to swipe both ways, and page 500 maps to list index 0.
    pager.currentItem = HotPostsPagerAdapter.INITIAL_ITEM

    pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
      }

      override fun onPageScrolled(pos: Int, offsetPx: Float, offsetPxInt: Int) {
      }

      override fun onPageSelected(pos: Int) {
        onSelectPage(pos)
      }
    })
  }

  fun bindHotPosts(hotPosts: List<HotPost>) {
    indicator?.count = hotPosts.size
    pager.adapter.let {
      it as HotPostsPagerAdapter
      it.hotPosts = hotPosts
      it.notifyDataSetChanged()
    }
    // The listener only fires when the page changes, so the balloon and indicator are filled in
    // here for the page already showing.
    onSelectPage(pager.currentItem)
  }

  private fun onSelectPage(pos: Int) {
    val adapter = pager.adapter as HotPostsPagerAdapter
    val listPos = adapter.transformToListPosition(pos)
    // Also covers an empty list, where transformToListPosition returns -1.
    if (listPos in adapter.hotPosts.indices) {
      indicator?.index = listPos
      commentText?.text = adapter.hotPosts[listPos].pageComment
      commentText?.addHashTagLinks { tag ->
        presenter.onTagPressed(tag)
      }
    }
  }

  private class HotPostsPagerAdapter(val presenter: ReportPresenter)
    : PagerAdapter() {

    var hotPosts: List<HotPost> = emptyList()

    companion object {
      var INITIAL_ITEM = 500
      private val PAGER_COUNT = 1000
    }

    override fun getCount(): Int = PAGER_COUNT

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    /**
     * Returning POSITION_NONE makes notifyDataSetChanged rebuild every live page, so new posts
     * replace stale views.
     */
    override fun getItemPosition(obj: Any?): Int {
      return PagerAdapter.POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
      val iv = HotPostImageView(container.context)
      val listPosition = transformToListPosition(position)
      // With no posts, the page is a blank image view.
      if (listPosition in 0..(hotPosts.size - 1)) {
        hotPosts[listPosition].let { hotPost ->
          iv.loadUrl(hotPost.imageUrl)
          // Each post must have at least one book, because first() throws on an empty list.
          hotPost.books.first().let { book ->
            iv.setText(book.name)
            iv.setOnClickListener {
              presenter.onHotPostPressed(hotPost)
            }
          }
        }
      }
      container.addView(iv)
      return iv
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
      (`object` as HotPostImageView).clearImage()
      container.removeView(`object`)
    }

    /**
     * Maps a pager page to a list index by its offset from INITIAL_ITEM, wrapping modulo the list
     * size. With 3 posts, page 502 gives 2 and page 499 gives -1.
     */
    fun transformToListPosition(pos: Int): Int {
      return when (hotPosts.size) {
        0 -> -1
        else -> {
          val s = pos - INITIAL_ITEM
          when {
            s >= 0 -> s % hotPosts.size
            else -> (hotPosts.size + s % hotPosts.size) % hotPosts.size
          }
        }
      }
    }

  }
}
