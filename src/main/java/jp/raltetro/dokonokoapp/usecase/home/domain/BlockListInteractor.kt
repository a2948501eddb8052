/*
 * Loads the blocked-user list page by page from the repository and copies each loaded page into
 * the account state. After a block or unblock succeeds, it reloads the first page so that state
 * stays current.
 */
package jp.raltetro.dokonokoapp.usecase.home.domain

import jp.raltetro.dokonokoapp.account.domain.AccountInteractor
import jp.raltetro.dokonokoapp.model.Block
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.usecase.home.model.BlockListRepository

class BlockListInteractor {

    companion object {
        val AMOUNT_PER_PAGE = 100
    }

    private val repository = BlockListRepository()

    fun loadBlockList(
        page: Long,
        onSuccess: (List<Block>, isEnd: Boolean) -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) = repository.getBlockingUserList(
        page,
        AMOUNT_PER_PAGE,
        {
            AccountInteractor.updateBlockingUsers(it)
            // A page shorter than 100 entries marks the end: 37 users means no further page, while
            // exactly 100 still reports more.
            onSuccess(it, it.size < AMOUNT_PER_PAGE)
        },
        onFailure
    )

    fun block(
        userId: Long,
        onSuccess: () -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) = repository.blockUser(userId, {
        onSuccess()
        // The caller's callback runs before the refresh, and the refresh's own results and errors
        // are discarded.
        loadBlockList(1, { _, _ -> }, {})
    }, onFailure)

    fun unblock(
        blockId: Long,
        onSuccess: () -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) = repository.unblockUser(blockId, {
        onSuccess()
        loadBlockList(1, { _, _ -> }, {})
    }, onFailure)
}
