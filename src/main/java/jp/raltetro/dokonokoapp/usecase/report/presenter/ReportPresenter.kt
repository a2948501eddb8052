/*
 * Drives the daily report screen. Once the fragment is created, the report is loaded through the
 * repository, cached in report and bound to the view by updateProc. The custom font is applied as
 * soon as it is available, and a refresh reuses the same load. Tap handlers start activities, and
 * the video and poem handlers read the cached report. The view is held weakly, so every view call
 * is skipped once the view is gone.
 */
package jp.raltetro.dokonokoapp.usecase.report.presenter

import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import java.lang.ref.WeakReference
import java.util.Date
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.DailyReport
import jp.raltetro.dokonokoapp.model.HotPost
import jp.raltetro.dokonokoapp.model.font.FontLoader
import jp.raltetro.dokonokoapp.post.view.PostActivity
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.report.model.DailyReportRepository
import jp.raltetro.dokonokoapp.usecase.report.view.HotVideoPostsActivity
import jp.raltetro.dokonokoapp.usecase.report.view.ReportFragment

/**
* レポート用のプレゼンター
*/
class ReportPresenter : PresenterLifecycle<ReportFragment> {

	// ビューへの参照
	private var ref: WeakReference<ReportFragment>? = null

	/**
	 * Null before viewCreated and after the fragment has been collected.
	 */
	fun getView(): ReportFragment? {
		return ref?.get()
	}

	// 最新のレポート
	var report: DailyReport? = null

	// レポート取得リポジトリー
	private val repository = DailyReportRepository()

	// リポートの更新が終わったら呼ばれる
	val updateProc = { succeed: Boolean ->
		if (succeed) {
			// Reads the cached report, which loadReport stores before calling back.
			report?.let {
				// リポートの中身をバインド
				it.featuredPet?.createdAt?.let { createdAt ->
					val date = displayDate(createdAt)
					// The date label is set only when the featured pet has a creation time.
					getView()?.setDate(date)
				}
				getView()?.bind(data = it)
			}
		}
	}

	// ビューの生成完了
	override fun viewCreated(v: ReportFragment) {
		// Set before loading, since updateProc and the font callback find the view through it.
		this.ref = WeakReference(v)

		// レポート読み込み
		loadReport(updateProc)

		// フォント読み込み
		if (FontLoader.hasFont) {
			getView()?.updateFont()
		} else {
			// Rechecks hasFont after the download, because a finished download alone does not
			// guarantee a font.
			FontLoader.download {
				if (FontLoader.hasFont) {
					getView()?.updateFont()
				}
			}
		}
	}

	// ビューの開始
	override fun viewStarted(v: ReportFragment) {
	}

	// ビューの再開
	override fun viewResumed() {
	}

	// ビューの一時中断
	override fun viewPaused() {
	}

	// ビューの停止
	override fun viewStopped() {
	}

	/**
	 * スワイプのロードが確定した際に呼ばれる
	 */
	fun onRefresh() {
		// The refresh spinner ends whether the load succeeded or failed.
		loadReport {
			updateProc(it)
			getView()?.endRefresh()
		}
	}

	/**
	 * タグが押下された際に呼ばれる
	 * @param tag タグ
	 */
	fun onTagPressed(tag: String) {
		getView()?.startActivity(
			Intent(getView()?.activity, BookActivity::class.java)
				.putExtra(BookActivity.EXTRA_BOOK_TAG, tag)
				.putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.TAG)
		)
	}

	/**
	 * 本棚が押下された際に呼ばれる
	 * @param bookshelfCode 本棚のコード
	 */
	fun onBookshelfPressed(bookshelfCode: String) = getView()?.showBookshelf(bookshelfCode)

	/**
	 * 本が押下された際に呼ばれる
	 * @param book 本
	 */
	fun onBookPressed(book: Book) {
		getView()?.startActivity(
			Intent(getView()?.activity, BookActivity::class.java)
				.putExtra(BookActivity.EXTRA_BOOK_TYPE, book.type)
				.putExtra(BookActivity.EXTRA_BOOK_ID, book.id)
		)
	}

	/**
	 * ホットな投稿が押下された際に呼ばれる
	 * @param post 投稿
	 */
	fun onHotPostPressed(post: HotPost) {

		// Text starting with http, which also matches https, opens externally; anything else opens
		// the internal post.
		val url = post.description
		if (url != null && url.startsWith("http")) {
			// 外部URLを開く
			getView()?.startActivity(
				Intent(
					Intent.ACTION_VIEW,
					Uri.parse(url)
				)
			)
		} else {
			// 内部投稿を開く
			getView()?.startActivity(
				Intent(getView()?.activity, PostActivity::class.java)
					.putExtra(PostActivity.EXTRA_POST_ID, post.postId)
			)
		}
	}

	/**
	 * ピックアップペットのが押下された際に呼ばれる
	 * @param id ピックアップペット本のID
	 */
	fun onPickupPetPressed(id: Long) {
		getView()?.startActivity(
			Intent(getView()?.activity, BookActivity::class.java)
				.putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.PET)
				.putExtra(BookActivity.EXTRA_BOOK_ID, id)
		)
	}

	/**
	 * おすすめ動画集が押下された際に呼ばれる
	 */
	fun onHotVideosPressed() {
		// Only the first recommended movie entry is searched for its first HOT_VIDEO book; a
		// missing report, entry or book returns without navigating.
		val hotVideoBookId = report?.recommendedMovie?.firstOrNull()?.books
			?.firstOrNull { it.type == BookType.HOT_VIDEO }?.id ?: return
		getView()?.startActivity(
			Intent(getView()?.activity, HotVideoPostsActivity::class.java)
				.putExtra(HotVideoPostsActivity.EXTRA_HOT_VIDEO_BOOK_ID, hotVideoBookId)
		)
	}

	/**
	 * 今日のポエムが押下された際に呼ばれる
	 */
	fun onPoemPressed() {
		// If there is no report yet, or it has no poem, the tap is ignored.
		val postId = report?.poem?.id ?: return
		getView()?.startActivity(
			Intent(getView()?.activity, PostActivity::class.java)
				.putExtra(PostActivity.EXTRA_POST_ID, postId)
		)
	}

	/**
	 * 時刻を表示用の日付に変換
	 */
	private fun displayDate(date: Date): String {
		// Shows month, day and abbreviated weekday without the year, in the device locale.
		val flag = DateUtils.FORMAT_SHOW_DATE or
			DateUtils.FORMAT_NO_YEAR or
			DateUtils.FORMAT_SHOW_WEEKDAY or
			DateUtils.FORMAT_ABBREV_WEEKDAY

		return DateUtils.formatDateTime(
			RaltetroApp.context,
			date.time,
			flag
		)
	}

	/**
	 * レポートの読み込み
	 * @param callback 読み込み完了コールバック
	 */
	private fun loadReport(callback: (Boolean) -> Unit) {
		// The failure argument is ignored, and a failed load keeps the previous report.
		repository.loadDailyReport(
			{
				report = it
				callback(true)
			},
			{
				callback(false)
			}
		)
	}
}
