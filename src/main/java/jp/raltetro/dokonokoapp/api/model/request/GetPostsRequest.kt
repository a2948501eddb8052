/*
 * Builds the Retrofit call for a paged list of posts, choosing the endpoint from the concrete
 * Param type: all posts, timeline, one book's posts, or liked posts. Each Param carries page,
 * lessThanId and perPage, and BookPostsParam adds bookId. getCall passes these values on
 * unchanged, together with the token passed through tokenForHeader.
 */
package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.PostResponse
import retrofit2.Call
import retrofit2.Retrofit

class GetPostsRequest(
    val param: Param,
    val token: String
) : BaseRequest<List<PostResponse>>() {

    override fun getCall(retrofit: Retrofit): Call<List<PostResponse>> {
        val service = retrofit.create(ShippoesService::class.java)
        // The when dispatches on the runtime type of param; because Param is a plain interface,
        // any other implementation reaches else and throws IllegalStateException with an empty
        // message.
        return when (param) {
            is AllPostsParam ->
                service.getPosts(
                    tokenForHeader(token),
                    param.page,
                    param.lessThanId,
                    param.perPage
                )

            is TimelinePostsParam ->
                service.getTimelinePosts(
                    tokenForHeader(token),
                    param.page,
                    param.lessThanId,
                    param.perPage
                )

            is BookPostsParam ->
                service.getBookPosts(
                    tokenForHeader(token),
                    param.bookId,
                    param.page,
                    param.lessThanId,
                    param.perPage
                )

            is LikedPostsParam ->
                service.getFavoritePosts(
                    tokenForHeader(token),
                    page = param.page,
                    lessThanId = param.lessThanId,
                    perPage = param.perPage
                )

            else -> throw IllegalStateException("")
        }
    }

    /**
     * Paging fields shared by every variant; page and lessThanId may be null and are forwarded as
     * they are, while perPage is always required.
     */
    interface Param {
        val page: Long?
        val lessThanId: Long?
        val perPage: Int
    }

    data class AllPostsParam(
        override val page: Long?,
        override val lessThanId: Long?,
        override val perPage: Int
    ) : Param

    data class TimelinePostsParam(
        override val page: Long?,
        override val lessThanId: Long?,
        override val perPage: Int
    ) : Param

    /**
     * bookId is passed to getBookPosts ahead of the paging values.
     */
    data class BookPostsParam(
        val bookId: Long,
        override val page: Long?,
        override val lessThanId: Long?,
        override val perPage: Int
    ) : Param

    data class LikedPostsParam(
        override val page: Long?,
        override val lessThanId: Long?,
        override val perPage: Int
    ) : Param

}
