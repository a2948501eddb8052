/*
 * Loads books from the server, each together with its first page of posts, and handles paging of
 * further posts, following, unfollowing, deleting and share URLs. Each load resolves the book
 * first and then requests posts by the book's id, so onSuccess fires only after both calls
 * succeed, while a failure in either goes straight to onFailure. Follow, unfollow and delete call
 * the caller's onSuccess and then post a FollowEvent or BookEvent on the default EventBus for
 * other subscribers. The companion helpers map book types to one-letter URL segments and back.
 */
package jp.raltetro.dokonokoapp.book.domain

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.model.Constants
import jp.raltetro.dokonokoapp.book.model.ServerBook
import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.BookType
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.local.BookEvent
import jp.raltetro.dokonokoapp.model.local.FollowEvent
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.post.model.ServerPosts
import org.greenrobot.eventbus.EventBus

class BookInteractor {

    private val serverBookRepository = ServerBook()
    private val serverPostsRepository = ServerPosts()

    /**
     * Here the posts request reuses the passed bookId, so it does not depend on the id in the
     * server's reply.
     */
    fun loadBook(bookId: Long, bookType: String?, onSuccess: (Book, List<Post>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        serverBookRepository.loadBook(bookId, bookType, { book ->
            loadBookPosts(bookId, null, { posts ->
                onSuccess(book, posts)
            }, onFailure)
        }, onFailure)
    }

    /**
     * Only an identifier is known up front, so the posts request has to wait for book.id from the
     * first call.
     */
    fun loadBook(identifier: String, bookType: String, onSuccess: (Book, List<Post>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        serverBookRepository.loadBook(identifier, bookType, { book ->
            loadBookPosts(book.id, null, { posts ->
                onSuccess(book, posts)
            }, onFailure)
        }, onFailure)
    }

    fun loadTagBook(tag: String, onSuccess: (Book, List<Post>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        // Strip a single leading half-width or full-width hash sign
        serverBookRepository.loadTagBook(tag.let { if (it.startsWith("#") || it.startsWith("＃")) it.substring(1) else it }, { book ->
            loadBookPosts(book.id, null, { posts ->
                onSuccess(book, posts)
            }, onFailure)
        }, onFailure)
    }

    /**
     * A null from asks for page 1 with no cursor; otherwise page is sent as null and from goes out
     * as lessThanId, e.g. from = 500 sends lessThanId 500 and no page.
     */
    fun loadBookPosts(bookId: Long, from: Long?, onSuccess: (List<Post>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        serverPostsRepository.loadBookPosts(
            bookId = bookId,
            page = if (from == null) 1L else null,
            lessThanId = from,
            perPage = Constants.POSTS_LOAD_AMOUNT_IN_PAGE,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    fun follow(bookId: Long, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        // Only a 422 carrying the follows-limit error code has its message swapped for a localized
        // string; copy keeps every other field of the error.
        val onFailure2: (RaltetroError) -> Unit = { error ->
            val error1 = if (error.code == 422 && error.errorCode == RaltetroError.ERROR_CODE_FOLLOWS_LIMIT) {
                error.copy(message = Resource.loadString(R.string.error_follow_book_limit))
            } else {
                error
            }
            onFailure(error1)
        }
        serverBookRepository.followBook(arrayOf(bookId), {
            onSuccess()
            // The event is posted after onSuccess returns, so the caller's callback runs first.
            EventBus.getDefault().post(FollowEvent(bookId, true))
        }, onFailure2)
    }

    fun follow(bookIds: Array<Long>, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        val onFailure2: (RaltetroError) -> Unit = { error ->
            val error1 = if (error.code == 422 && error.errorCode == RaltetroError.ERROR_CODE_FOLLOWS_LIMIT) {
                error.copy(message = Resource.loadString(R.string.error_follow_book_limit))
            } else {
                error
            }
            onFailure(error1)
        }
        serverBookRepository.followBook(bookIds, {
            onSuccess()
            // Posts one FollowEvent per id in array order; an empty array posts none.
            bookIds.forEach { bookId ->
                EventBus.getDefault().post(FollowEvent(bookId, true))
            }
        }, onFailure2)
    }

    fun unfollow(bookId: Long, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        serverBookRepository.unfollowBook(bookId, {
            onSuccess()
            EventBus.getDefault().post(FollowEvent(bookId, false))
        }, onFailure)
    }

    fun deleteBook(bookId: Long, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        serverBookRepository.deleteBook(bookId, {
            onSuccess()
            // Subscribers learn of the deletion only after the caller's onSuccess has run.
            EventBus.getDefault().post(BookEvent(bookId, BookEvent.Action.DELETE))
        }, onFailure)
    }

    companion object {
        /**
         * Gives null when the book has no identifier or its type is none of the three; e.g. a TAG
         * book with identifier abc fills book_url_share with t and abc.
         */
        fun getShareURL(book: Book): String? {
            return book.identifier?.let { identifier ->
                when(book.type) {
                    BookType.PET -> Resource.loadString(R.string.book_url_share, "p", identifier)
                    BookType.TAG -> Resource.loadString(R.string.book_url_share, "t", identifier)
                    BookType.NOTEBOOK -> Resource.loadString(R.string.book_url_share, "n", identifier)
                    else -> null
                }
            }
        }

        /**
         * Inverse of the segments used in getShareURL; any other segment, including an uppercase
         * one, gives null.
         */
        fun getBookTypeForURLSegment(segment: String): String? {
            return when(segment) {
                "p" -> BookType.PET
                "t" -> BookType.TAG
                "n" -> BookType.NOTEBOOK
                else -> null
            }
        }
    }
}
