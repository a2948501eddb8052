/*
 * Implements the server-side post and comment operations, each asynchronous and reporting through
 * an onSuccess/onFailure pair. Every method first calls PublicTokenLoader.loadToken. Most hand it
 * a per-operation load object holding this repository, the arguments and the callbacks. createPost
 * and createComment instead pass a lambda that receives an account and sends the request through
 * HttpClient itself. In those two, a failed request goes to PublicTokenLoader.handleTokenError
 * with a lambda that calls the same method again with identical arguments, and a non-null result
 * becomes a RaltetroError carrying its status code. The class holds no state of its own.
 */
package jp.raltetro.dokonokoapp.post.model

import java.util.Date

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.CreatePostCommentRequest
import jp.raltetro.dokonokoapp.api.model.request.CreatePostRequest
import jp.raltetro.dokonokoapp.api.model.request.SharePostParams
import jp.raltetro.dokonokoapp.model.Comment
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.module.net.HttpClient

class ServerPosts : PostsRepository {
    override fun loadAllPosts(
        page: Long?,
        lessThanId: Long?,
        perPage: Int,
        onSuccess: (posts: List<Post>) -> Unit,
        onFailure: (error: RaltetroError) -> Unit
    ) {
        // Nothing is sent directly here; page and lessThanId may be null and pass unchanged into
        // AllPostsLoad with perPage and both callbacks.
        PublicTokenLoader.loadToken(AllPostsLoad(this, page, lessThanId, perPage, onSuccess, onFailure))
    }

    override fun loadTimelinePosts(
        page: Long?,
        lessThanId: Long?,
        perPage: Int,
        onSuccess: (posts: List<Post>) -> Unit,
        onFailure: (error: RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken(TimelinePostsLoad(this, page, lessThanId, perPage, onSuccess, onFailure))
    }

    override fun loadBookPosts(
        bookId: Long,
        page: Long?,
        lessThanId: Long?,
        perPage: Int,
        onSuccess: (posts: List<Post>) -> Unit,
        onFailure: (error: RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken(BookPostsLoad(this, bookId, page, lessThanId, perPage, onSuccess, onFailure))
    }

    override fun loadLikedPosts(
        page: Long?,
        lessThanId: Long?,
        perPage: Int,
        onSuccess: (posts: List<Post>) -> Unit,
        onFailure: (error: RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken(LikedPostsLoad(this, page, lessThanId, perPage, onSuccess, onFailure))
    }

    /**
     * The two loadPost overloads differ only in the key: this one looks a post up by numeric id
     * through PostByIdLoad, the String overload below by uuid through PostByUuidLoad.
     */
    override fun loadPost(
        postId: Long,
        onSuccess: (post: Post) -> Unit,
        onFailure: (error: RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken(PostByIdLoad(this, postId, onSuccess, onFailure))
    }

    override fun loadPost(
        uuid: String,
        onSuccess: (post: Post) -> Unit,
        onFailure: (error: RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken(PostByUuidLoad(this, uuid, onSuccess, onFailure))
    }

    override fun loadCommentsOfPost(
        postId: Long,
        page: Long?,
        lessThanId: Long?,
        perPage: Int?,
        onSuccess: (comments: List<Comment>) -> Unit,
        onFailure: (error: RaltetroError) -> Unit
    ) {
        // Unlike the post-list loaders, perPage is nullable here and is forwarded as is to
        // CommentsOfPostLoad.
        PublicTokenLoader.loadToken(CommentsOfPostLoad(this, postId, page, lessThanId, perPage, onSuccess, onFailure))
    }

    /**
     * Not an override of PostsRepository; the location filter (latitude, longitude, within) goes
     * into SearchPostLoad alongside the paging values.
     */
    fun searchPost(
        page: Long?,
        lessThanId: Long?,
        perPage: Int,
        latitude: Double,
        longitude: Double,
        within: Int,
        onSuccess: (posts: List<Post>) -> Unit,
        onFailure: (error: RaltetroError) -> Unit
    ) {
        PublicTokenLoader.loadToken(
            SearchPostLoad(
                this,
                page,
                lessThanId,
                perPage,
                latitude,
                longitude,
                within,
                onSuccess,
                onFailure
            )
        )
    }

    /**
     * Only bookIds, image and imageMimeType are required; video, comment, location, place,
     * picturedAt and shareOption may be null and go into CreatePostRequest as given.
     */
    fun createPost(
        bookIds: List<Long>,
        image: ByteArray,
        imageMimeType: String,
        video: ByteArray?,
        videoMimeType: String?,
        comment: String?,
        latitude: Double?,
        longitude: Double?,
        place: String?,
        picturedAt: Date?,
        shareOption: SharePostParams?,
        onSuccess: (Post) -> Unit,
        onFailure: (error: RaltetroError) -> Unit
    ) {
        // The request is built inside the lambda because it needs account.token, which exists only
        // once loadToken supplies the account.
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                request = CreatePostRequest(
                    token = account.token,
                    bookIds = bookIds,
                    image = image,
                    imageMimeType = imageMimeType,
                    video = video,
                    videoMimeTYpe = videoMimeType,
                    comment = comment,
                    latitude = latitude,
                    longitude = longitude,
                    place = place,
                    picturedAt = picturedAt,
                    shareOptions = shareOption
                ),
                onSuccess = onSuccess,
                onFailure = { error ->
                    PublicTokenLoader.handleTokenError(error = error, procWhenFailed = {
                        createPost(
                            bookIds,
                            image,
                            imageMimeType,
                            video,
                            videoMimeType,
                            comment,
                            latitude,
                            longitude,
                            place,
                            picturedAt,
                            shareOption,
                            onSuccess,
                            onFailure
                        )
                    })?.let {
                        // Reached only on a non-null result from handleTokenError; the retry
                        // lambda above calls createPost with the same arguments, so a later
                        // success still reports through the original onSuccess.
                        onFailure(RaltetroError(code = it.statusCode))
                    }
                }
            )

        }

    }

    fun createComment(
        postId: Long,
        comment: String,
        replyTo: Long?,
        onSuccess: (Comment) -> Unit,
        onFailure: (error: RaltetroError) -> Unit
    ) {
        // Same pattern as createPost: the token comes from the account passed to the lambda, and a
        // null replyTo is forwarded unchanged.
        PublicTokenLoader.loadToken { account ->
            HttpClient.send(
                request = CreatePostCommentRequest(
                    token = account.token, postId = postId,
                    comment = comment, replyTo = replyTo
                ),
                onSuccess = onSuccess,
                onFailure = { error ->
                    PublicTokenLoader.handleTokenError(error = error, procWhenFailed = {
                        createComment(
                            postId, comment, replyTo,
                            onSuccess, onFailure
                        )
                    })
                        ?.let {
                            // A non-null result from handleTokenError becomes a RaltetroError with
                            // its status code; on a null result this lambda calls neither callback
                            // itself.
                            onFailure(RaltetroError(code = it.statusCode))
                        }
                }
            )
        }
    }

    fun likePost(
        like: Boolean,
        postId: Long,
        onSuccess: () -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {

        // like picks between liking and unliking, for example false for unlike; LikePostLoad takes
        // postId before like, the reverse of this method's parameter order.
        PublicTokenLoader.loadToken(LikePostLoad(this, postId, like, onSuccess, onFailure))

    }


    fun modifyPost(
        postId: Long,
        comment: String?,
        bookIds: List<Long>,
        latitude: Double?,
        longitude: Double?,
        place: String?,
        onSuccess: () -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {

        // bookIds is required while comment, latitude, longitude and place are nullable; all pass
        // unchanged to ModifyPostLoad.
        PublicTokenLoader.loadToken(
            ModifyPostLoad(
                this, postId, comment, bookIds,
                latitude, longitude, place,
                onSuccess, onFailure
            )
        )

    }

    fun deletePost(
        postId: Long,
        onSuccess: () -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {

        PublicTokenLoader.loadToken(DeletePostLoad(this, postId, onSuccess, onFailure))
    }


    fun sharePost(
        postId: Long,
        params: SharePostParams,
        onSuccess: () -> Unit,
        onFailure: (RaltetroError) -> Unit
    ) {

        PublicTokenLoader.loadToken(SharePostLoad(this, postId, params, onSuccess, onFailure))
    }

    fun modifyComment(postId: Long, comment: String?, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        // comment may be null and is forwarded unchanged, together with postId, to
        // ModifyCommentLoad.
        PublicTokenLoader.loadToken(ModifyCommentLoad(this, postId, comment, onSuccess, onFailure))
    }

    fun deleteComment(commentId: Long, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        // DeleteCommentLoad carries this repository, and DeleteCommentFailure uses it to call
        // deleteComment again with the same id and callbacks from the lambda it passes to
        // handleTokenError.
        PublicTokenLoader.loadToken(DeleteCommentLoad(this, commentId, onSuccess, onFailure))
    }

}
