/*
 * Lists blocked users, blocks a user and unblocks a block entry, all with one pattern: load a
 * public token, send the matching request through HttpClient, and pass any error to
 * PublicTokenLoader.handleTokenError with a lambda that repeats the same method. A non-null
 * handler result reaches onFailure as a RaltetroError from its statusCode. The methods share no
 * state.
 */
package jp.raltetro.dokonokoapp.usecase.home.model

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.BlockRequest
import jp.raltetro.dokonokoapp.api.model.request.GetBlocksRequest
import jp.raltetro.dokonokoapp.api.model.request.UnblockRequest
import jp.raltetro.dokonokoapp.model.Block
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

class BlockListRepository {

    /**
     * Page and perPage go unchanged into GetBlocksRequest, and onSuccess receives the List<Block>
     * as sent back.
     */
    fun getBlockingUserList(
            page: Long,
            perPage: Int,
            onSuccess: (List<Block>) -> Unit,
            onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                    GetBlocksRequest(account.token, page, perPage),
                    onSuccess = onSuccess,
                    onFailure = { error ->
                        PublicTokenLoader.handleTokenError(error) {
                            // Re-entering the public method reloads the token before resending,
                            // with the same page and callbacks.
                            getBlockingUserList(page, perPage, onSuccess, onFailure)
                        }?.run { onFailure.invoke(RaltetroError(this.statusCode)) }
                    }
            )
        }
    }

    fun blockUser(
            userId: Long,
            onSuccess: () -> Unit,
            onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                    BlockRequest(account.token, userId),
                    onSuccess = { onSuccess.invoke() },
                    onFailure = { error ->
                        PublicTokenLoader.handleTokenError(error) {
                            blockUser(userId, onSuccess, onFailure)
                        }?.run { onFailure.invoke(RaltetroError(this.statusCode)) }
                    }
            )
        }
    }

    /**
     * Takes a block id rather than a user id; the response content is ignored and onSuccess gets
     * no arguments.
     */
    fun unblockUser(
            blockId: Long,
            onSuccess: () -> Unit,
            onFailure: (RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                    UnblockRequest(account.token, blockId),
                    onSuccess = { onSuccess.invoke() },
                    onFailure = { error ->
                        PublicTokenLoader.handleTokenError(error) {
                            unblockUser(blockId, onSuccess, onFailure)
                        }?.run { onFailure.invoke(RaltetroError(this.statusCode)) }
                    }
            )
        }
    }

}
