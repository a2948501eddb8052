/*
 * Presents a user's activity feed as a sectioned list, one section per calendar day, with the
 * newest day first. A fragment registers itself through viewCreated, which starts load. load and
 * loadNext ask UserActivitiesInteractor for data, rebuild both the day sections and the flat rows
 * from the whole returned list, push section ranges to the view, and keep requesting pages while
 * too few new items arrived. Selecting a row turns its resource path into an Intent for the
 * matching screen; missing-board entries first need an extra book lookup. Subclasses supply the
 * interactor and title and may react to onFinishLoading.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import android.content.Intent
import android.net.Uri
import android.view.View
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.util.day
import jp.raltetro.dokonokoapp.api.util.formatInYear
import jp.raltetro.dokonokoapp.api.util.month
import jp.raltetro.dokonokoapp.api.util.year
import jp.raltetro.dokonokoapp.book.view.BookActivity
import jp.raltetro.dokonokoapp.missing.domain.MissingBoardInteractor
import jp.raltetro.dokonokoapp.missing.view.MissingBoardActivity
import jp.raltetro.dokonokoapp.model.Activity
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.post.view.PostActivity
import jp.raltetro.dokonokoapp.root.model.TabId
import jp.raltetro.dokonokoapp.root.view.MainActivity
import jp.raltetro.dokonokoapp.usecase.home.domain.UserActivitiesInteractor
import jp.raltetro.dokonokoapp.usecase.home.view.ActivityCellView
import jp.raltetro.dokonokoapp.usecase.home.view.SectionListFragment
import jp.raltetro.dokonokoapp.user.view.UserActivity
import jp.raltetro.dokonokoapp.view.MenuHeaderView

open class ActivitiesPresenter: SectionListPresenter {
    private var viewHasDisposed = false
    /**
     * Held weakly so the presenter does not keep the fragment alive; once it is collected, view is
     * null and every view?. call below does nothing.
     */
    private var ref: WeakReference<SectionListFragment>? = null
    protected val view: SectionListFragment? get() = ref?.get()
    protected open val title: String? get() = null
    private val strings: Resource = Resource
    private var sections: List<Date> = listOf()
    protected var rows: List<Activity> = listOf()
    /**
     * Must be assigned by a subclass override before viewCreated runs, because load reads it at
     * once.
     */
    protected open lateinit var interactor: UserActivitiesInteractor
    /**
     * Called once per load chain: with true after the last page settles, or with false when a
     * request fails.
     */
    protected open fun onFinishLoading(succeed: Boolean) {}

    override fun viewCreated(v: SectionListFragment) {
        ref = WeakReference(v)
        // Reloads before the first request starts so the fragment shows its current, possibly
        // empty, rows.
        view?.reload()
        load()
    }

    override fun viewStarted(v: SectionListFragment) {}
    override fun viewResumed() {
        view?.setTitle(title ?: "")
    }
    override fun viewPaused() {}
    override fun viewStopped() {}
    override fun viewDisposed() { viewHasDisposed = true }
    override fun headerView(): View? = null
    /**
     * Uses view!!, so it is only valid while the fragment is still referenced.
     */
    override fun viewForItem(): View = ActivityCellView(view!!.context)
    override fun onBindSection(section: Int, view: MenuHeaderView) {
        // sections is sorted newest first, the same order as the ranges passed to setItems, so a
        // section index maps to the same day in both.
        val date = sections[section]
        view.setText(date.formatInYear())
    }
    override fun onBindItem(index: Int, view: View) {
        (view as ActivityCellView).setText(rows[index].description)
    }
    override fun onScrollToBottom() {
        loadNext()
    }
    override fun onRefresh() {
        // endRefresh runs whether the chain ends in success or failure, because post is invoked on
        // both paths.
        load { view?.endRefresh() }
    }

    override fun onSelectItem(index: Int) {
        val act = rows[index]

        // These rows treat resourcePath as a URI and hand it to ACTION_VIEW instead of opening an
        // in-app screen.
        if (act.resourceType == "url_information") {
            val uri = Uri.parse(act.resourcePath)
            if (uri != null)
                view?.activity?.startActivity(Intent(Intent.ACTION_VIEW, uri))
            return
        }

        // For a path such as /a/b/posts/7 the split gives "", a, b, posts, 7. The leading slash
        // adds an empty first segment, so index 3 is the resource kind and the last segment is the
        // id passed to toLong.
        val components = act.resourcePath.split("/")
        val resourceName = if (3 < components.size) components[3] else null
        // A path with fewer than four segments, or an unlisted kind, gives null and nothing opens.
        val intent = when (resourceName) {
            "books" -> Intent(view?.activity, BookActivity::class.java)
                .putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.NOTEBOOK)
                .putExtra(BookActivity.EXTRA_BOOK_ID, components.last().toLong())
            "pets" -> Intent(view?.activity, BookActivity::class.java)
                .putExtra(BookActivity.EXTRA_BOOK_TYPE, BookType.PET)
                .putExtra(BookActivity.EXTRA_BOOK_ID, components.last().toLong())
            "posts" -> Intent(view?.activity, PostActivity::class.java)
                .putExtra(PostActivity.EXTRA_POST_ID, components.last().toLong())
            "users" -> Intent(view?.activity, UserActivity::class.java)
                .putExtra(UserActivity.EXTRA_USER_ID, components.last().toLong())
            "missings" -> null
            "bookshelves" -> Intent(view?.activity, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_SELECT_TAB, TabId.TODAY.ordinal)
            else -> null
        }

        if (intent != null)
            view?.activity?.startActivity(intent)
        else if (resourceName == "missings") {
            // A missing entry needs the owning book's id, so the board opens only after
            // getBookOfMissing returns a non-null book.
            getBookOfMissing(components.last().toLong()) {
                if (it != null)
                    view?.activity?.startActivity(Intent(view?.activity, MissingBoardActivity::class.java).putExtra(MissingBoardActivity.EXTRA_BOOK_ID, it.id))
            }
        }
    }

    override fun updateList() {
        // Rebuilds sections and rows from the interactor's filtered result, then keeps paging so
        // that a filter leaving few rows still fills the list.
        val data = interactor.filteredResult
        val grouped = transformToGrouped(data)
        sections = grouped.keys.sortedByDescending { it }
        rows = data
        view?.setItems(getSectionRanges(grouped))
        view?.reload()
        loadNext()
    }

    // Keeps fetching further pages until a full page has arrived or the list has ended
    private fun load(post: ((Boolean) -> Unit)? = null) {
        view?.showProgress(false)
        interactor.load({ data ->
            val grouped = transformToGrouped(data)
            sections = grouped.keys.sortedByDescending { it }
            rows = data
            // data is the whole accumulated list, so on the first page its size alone counts the
            // new items. A short page that is not the end chains to loadNext with the same post,
            // so the callback fires only once, at the end of the chain.
            if (!viewHasDisposed && !interactor.endOfItem && data.size < UserActivitiesInteractor.NUMBER_OF_ITEM_PER_PAGE) {
                if (data.isNotEmpty()) {
                    view?.setItems(getSectionRanges(grouped))
                    view?.reload()
                }
                loadNext(post)
            } else {
                view?.setItems(getSectionRanges(grouped))
                view?.reload()
                view?.hideProgress()
                post?.invoke(true)
                onFinishLoading(true)
            }
        }, { _ ->
            view?.hideProgress()
            post?.invoke(false)
            onFinishLoading(false)
        })
    }

    private fun loadNext(post: ((Boolean) -> Unit)? = null) {
        view?.showProgress(false)
        // Captured before the request so that the success callback can tell how many rows this
        // page added. For example, if the page size were 20 and rows grew from 20 to 27, only 7
        // arrived and another page is fetched.
        val prevCount = rows.size
        interactor.loadNext({ data ->
            val grouped = transformToGrouped(data)
            sections = grouped.keys.sortedByDescending { it }
            rows = data
            // Once the view is disposed the else branch runs, which ends the chain and still
            // reports success.
            if (!viewHasDisposed && !interactor.endOfItem && data.size - prevCount < UserActivitiesInteractor.NUMBER_OF_ITEM_PER_PAGE) {
                if (data.isNotEmpty()) {
                    view?.setItems(getSectionRanges(grouped))
                    view?.reload()
                }
                loadNext(post)
            } else {
                view?.setItems(getSectionRanges(grouped))
                view?.reload()
                view?.hideProgress()
                post?.invoke(true)
                onFinishLoading(true)
            }
        }, { _ ->
            view?.hideProgress()
            post?.invoke(false)
            onFinishLoading(false)
        })
    }

    // Groups activities by the calendar day they were created on
    private fun transformToGrouped(source: List<Activity>): Map<Date, List<Activity>> {
        val grouped = LinkedHashMap<Date, MutableList<Activity>>()
        source.forEach {
            // Formatting and then reparsing year/month/day drops the time of day, so all
            // activities from one date share an equal Date key. The map keeps first-seen order,
            // which later sorting replaces.
            val date = SimpleDateFormat("yyyy/M/d").parse("${it.createdAt.year()}/${it.createdAt.month()}/${it.createdAt.day()}")
            if (!grouped.containsKey(date)) {
                grouped[date] = mutableListOf()
            }
            grouped[date]?.add(it)
        }

        return grouped
    }

    private fun getSectionRanges(grouped: Map<Date, List<Activity>>): List<IntRange> {
        val items = mutableListOf<IntRange>()
        var startIndex = 0
        grouped.keys.sortedByDescending { it }.forEach {
            val count = grouped[it]!!.size
            // Each entry is IntRange(startIndex, count), and startIndex then advances by count +
            // 1. For day groups of sizes 2 and 3, newest first, this gives IntRange(0, 2) and
            // IntRange(3, 3).
            items.add(IntRange(startIndex, count))
            startIndex += count + 1
        }
        return items
    }

    private fun getBookOfMissing(missingId: Long, callback: (Book?) -> Unit) {
        view?.showProgress()
        // A new MissingBoardInteractor is created on each call; only the book from its result is
        // used.
        val interactor = MissingBoardInteractor()
        interactor.getMissingBoardData(null, missingId, { _, book ->
            view?.hideProgress()
            callback(book)
        }, {
            view?.hideProgress()
            // On failure the user sees an error message and the callback receives null, so
            // onSelectItem opens nothing.
            view?.showError(strings.loadString(R.string.error_get_missings))
            callback(null)
        })
    }
}
