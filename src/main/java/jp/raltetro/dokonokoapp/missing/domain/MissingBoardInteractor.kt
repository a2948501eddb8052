/*
 * Domain layer for a lost-pet board: each method forwards to one ServerMissing instance and
 * returns results through onSuccess and onFailure callbacks rather than return values. Loading the
 * board turns one fetched record into a MissingBoardModel plus its Book. The three post methods
 * differ only in message kind and which fields they fill. Creation is checked locally before any
 * request is made.
 */
package jp.raltetro.dokonokoapp.missing.domain

import jp.raltetro.dokonokoapp.missing.model.EditingMissingInfo
import jp.raltetro.dokonokoapp.missing.model.MissingBoardModel
import jp.raltetro.dokonokoapp.missing.model.ServerMissing
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Missing
import jp.raltetro.dokonokoapp.model.MissingMessage
import jp.raltetro.dokonokoapp.model.MissingMessageKind

class MissingBoardInteractor {

    /**
     * One repository per interactor; every method below shares it, and the class keeps no other
     * state.
     */
    private val missingRepository = ServerMissing()

    /**
     * petId takes priority: when both ids are given only the pet lookup runs, and when both are
     * null no request is made and neither callback is invoked.
     */
    fun getMissingBoardData(petId: Long?, missingId: Long?, onSuccess: (MissingBoardModel, Book) -> Unit, onFailure: (RaltetroError) -> Unit) {
        if (petId != null) {
            missingRepository.getPetMissing(petId, {
                // The same fetched record yields both the board model and the Book passed with it.
                onSuccess(MissingBoardModel.transformFromMissing(it), it.book)
            }, onFailure)
        } else if (missingId != null) {
            missingRepository.getMissing(missingId, {
                onSuccess(MissingBoardModel.transformFromMissing(it), it.book)
            }, onFailure)
        }
    }

    fun getMissingMessages(missingId: Long, onSuccess: (List<MissingMessage>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        missingRepository.getMissingMessages(missingId, onSuccess, onFailure)
    }

    fun postCommentMessage(missingId: Long, comment: String, onSuccess: (MissingMessage) -> Unit, onFailure: (RaltetroError) -> Unit) {
        // Only the comment is set by name; the image and location arguments are left out, so
        // postMessage's default values apply to them.
        missingRepository.postMessage(missingId, MissingMessageKind.COMMENT, comment = comment, onSuccess = onSuccess, onFailure = onFailure)
    }

    fun postImageMessage(missingId: Long, imageType: String, image: ByteArray, onSuccess: (MissingMessage) -> Unit, onFailure: (RaltetroError) -> Unit) {
        // Same call as the comment post, but with IMAGE kind and the raw bytes plus their type
        // string in place of the comment.
        missingRepository.postMessage(missingId, MissingMessageKind.IMAGE, imageType = imageType, image = image, onSuccess = onSuccess, onFailure = onFailure)
    }

    fun postLocationMessage(missingId: Long, latitude: Double, longitude: Double, onSuccess: (MissingMessage) -> Unit, onFailure: (RaltetroError) -> Unit) {
        missingRepository.postMessage(missingId, MissingMessageKind.LOCATION, latitude = latitude, longitude = longitude, onSuccess = onSuccess, onFailure = onFailure)
    }

    fun createMissing(data: EditingMissingInfo, onSuccess: (Missing) -> Unit, onFailure: (RaltetroError) -> Unit) {
        // Incomplete input fails with code -1 through onFailure, and nothing is sent to the
        // server.
        if (data.isNotFilled()) {
            onFailure(RaltetroError(-1))
        } else {
            missingRepository.createMissing(data.transformToParams(), onSuccess, onFailure)
        }
    }

    fun editMissing(data: EditingMissingInfo, missingId: Long, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        // Unlike createMissing, no isNotFilled check runs here; the params go straight to
        // modifyMissing.
        missingRepository.modifyMissing(missingId, data.transformToParams(), onSuccess, onFailure)
    }

    fun closeMissing(missingId: Long, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        missingRepository.closeMissing(missingId, onSuccess, onFailure)
    }

}
