/*
 * Presents a paged list of blocked users on BlockListActivity and holds the activity only weakly.
 * Starting the view or refreshing resets the list and loads it again, while an additional load
 * fetches more. A confirmed unblock shows progress, calls BlockListInteractor and reloads on
 * success.
 */
package jp.raltetro.dokonokoapp.usecase.home.presenter

import java.lang.ref.WeakReference
import jp.raltetro.dokonokoapp.model.Block
import jp.raltetro.dokonokoapp.presenter.AdditionalLoadablePresenter
import jp.raltetro.dokonokoapp.presenter.PresenterLifecycle
import jp.raltetro.dokonokoapp.usecase.home.domain.BlockListInteractor
import jp.raltetro.dokonokoapp.usecase.home.view.BlockListActivity
import jp.raltetro.dokonokoapp.view.util.progress

class BlockListPresenter : PresenterLifecycle<BlockListActivity>, AdditionalLoadablePresenter {

    private var ref: WeakReference<BlockListActivity>? = null

    private val interactor = BlockListInteractor()

    /**
     * Null when no view was attached yet or the activity has been collected. Every use in this
     * class is a safe call, so work is then skipped.
     */
    internal val view: BlockListActivity?
        get() {
            return ref?.let {
                return it.get()
            }
        }

    override fun viewCreated(v: BlockListActivity) {
        ref = WeakReference(v)
    }

    override fun viewStarted(v: BlockListActivity) {
        reload()
    }

    override fun viewResumed() {

    }

    override fun viewPaused() {

    }

    override fun viewStopped() {

    }

    override fun onAdditionalLoad() {
        load()
    }

    override fun onRefresh() {
        reload()
    }

    fun onUnblock(target: Block) = view?.confirmUnblock {
        if (it) {
            unblock(target.id)
        }
    }

    private fun reload() {
        view?.reset()
        view?.showRefreshing()
        // The refreshing indicator is ended whether the load succeeds or fails, since this
        // callback ignores its flag.
        load {
            view?.endRefreshing()
        }
    }

    private fun load(callback: ((Boolean) -> Unit)? = null) {
        // Without a view or a lastQuery, the method returns before requesting anything and no
        // callback is invoked.
        val query = view?.lastQuery ?: return

        interactor.loadBlockList(query, { items, isEnd ->
            view?.let {
                // A query of 1 replaces the shown items, and any other value appends. For example,
                // query 2 adds to the items already listed.
                if (query == 1L) {
                    it.setItems(items)
                } else {
                    it.addItems(items)
                }

                it.setIsEnded(isEnd)
            }
            callback?.invoke(true)
        }, {
            callback?.invoke(false)
        })
    }

    private fun unblock(blockId: Long) {
        view?.progress(true)
        interactor.unblock(blockId, {
            view?.progress(false)
            reload()
        }, {
            view?.progress(false)
        })
    }
}
