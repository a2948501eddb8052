/*
 * Wraps the post repository with callback-style operations for loading, liking, deleting,
 * commenting on, sharing and downloading posts. Each call goes straight to a single ServerPosts
 * instance, passing the caller's failure callback through unchanged. The like, delete and comment
 * operations wrap the success callback so that the caller's callback runs first and a matching
 * event is then posted on the default EventBus. This lets other screens update without holding a
 * reference to this class.
 */
package jp.raltetro.dokonokoapp.post.domain

import java.io.File

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.api.model.ScaleClass
import jp.raltetro.dokonokoapp.api.model.request.SharePostParams
import jp.raltetro.dokonokoapp.api.util.scaleUrlBy
import jp.raltetro.dokonokoapp.model.Comment
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.local.CommentEvent
import jp.raltetro.dokonokoapp.model.local.LikeEvent
import jp.raltetro.dokonokoapp.model.local.PostEvent
import jp.raltetro.dokonokoapp.model.string.Resource
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractive
import jp.raltetro.dokonokoapp.module.net.HttpClient
import jp.raltetro.dokonokoapp.module.twitter.TwitterAuthorizer
import jp.raltetro.dokonokoapp.photo.model.PhotoFileStore
import jp.raltetro.dokonokoapp.post.model.ServerPosts

import org.greenrobot.eventbus.EventBus

class PostInteractor {
    companion object {
        /**
         * Page size for comment requests: at most 100 comments per call.
         */
        val COUNT_COMMENTS_PER_PAGE = 100
    }

    private val serverRepository = ServerPosts()

    fun getPost(id: Long,
                onSuccess: ((Post) -> Unit),
                onFailure: ((RaltetroError) -> Unit)) {
        this.serverRepository.loadPost(id, onSuccess, onFailure)
    }

    fun getPost(uuid: String,
                onSuccess: ((Post) -> Unit),
                onFailure: ((RaltetroError) -> Unit)) {
        this.serverRepository.loadPost(uuid, onSuccess, onFailure)
    }

    fun getCommentsOfPost(postId: Long, lessThanId: Long? = null,
                          onSuccess: ((List<Comment>) -> Unit), onFailure: ((RaltetroError) -> Unit)) {
        // With no cursor, 1 is sent and lessThanId stays null, asking for the first batch; with a
        // cursor, null is sent instead and the cursor selects older comments.
        this.serverRepository.loadCommentsOfPost(postId, if (lessThanId == null) 1 else null, lessThanId,
                COUNT_COMMENTS_PER_PAGE, onSuccess, onFailure)
    }

    fun likePost(like: Boolean, postId: Long, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        // The caller's callback runs before the LikeEvent is broadcast, so subscribers see the
        // change after the caller has handled it.
        this.serverRepository.likePost(like, postId, {
            onSuccess()
            val event = LikeEvent(postId, like)
            EventBus.getDefault().post(event)
        }, onFailure)
    }

    fun deletePost(postId: Long, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        this.serverRepository.deletePost(postId, {
            onSuccess()
            val event = PostEvent(postId, PostEvent.Action.DELETE)
            EventBus.getDefault().post(event)
        }, onFailure)
    }

    fun sendComment(postId: Long, comment: String, replyTo: Long?, onSuccess: (Comment) -> Unit, onFailure: (RaltetroError) -> Unit) {
        this.serverRepository.createComment(postId, comment, replyTo, {
            onSuccess(it)
            // The event carries the id and text from the server's returned Comment, not from the
            // input string.
            val event = CommentEvent(postId, CommentEvent.Action.CREATE, it.id, it.text)
            EventBus.getDefault().post(event)
        }, onFailure)
    }

    fun modifyComment(postId: Long, comment: String?, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        this.serverRepository.modifyComment(postId, comment, {
            onSuccess()
            // The event has no comment id, only postId and the new text, which may be null.
            val event = CommentEvent(postId, CommentEvent.Action.EDIT, null, comment)
            EventBus.getDefault().post(event)
        }, onFailure)
    }

    fun deleteComment(commentId: Long, postId: Long, onSuccess: () -> Unit, onFailure: (RaltetroError) -> Unit) {
        this.serverRepository.deleteComment(commentId, {
            onSuccess()
            // postId is needed only for this event, since the server call takes just commentId.
            val event = CommentEvent(postId, CommentEvent.Action.DELETE, commentId, null)
            EventBus.getDefault().post(event)
        }, onFailure)
    }

    fun sharePost(postId: Long,
                  facebookToken: FacebookInteractive.TokenInfo?,
                  facebookAudience: FacebookInteractive.PublishAudience?,
                  twitterToken: TwitterAuthorizer.AuthToken?,
                  comment: String?,
                  onSuccess: () -> Unit,
                  onFailure: (RaltetroError) -> Unit) {
        // A network's parameters are built only when its token is non-null, so a null token leaves
        // that share out. The same comment goes to both networks, and a null audience is passed on
        // as a null value.
        val params = SharePostParams(
                facebookToken?.let { SharePostParams.ShareFacebookParams(it.token, facebookAudience?.value, comment) },
                twitterToken?.let { SharePostParams.ShareTwitterParams(it.token, it.secret, comment) })
        this.serverRepository.sharePost(postId, params, onSuccess, onFailure)
    }

    /**
     * Fills the url_share string resource with the post's uuid.
     */
    fun getShareURL(post: Post): String = Resource.loadString(R.string.url_share, post.uuid)

    fun getOriginalMedia(post: Post, onSuccess: (File) -> Unit, onFailure: (RaltetroError) -> Unit) {
        // The cache file type is chosen before the URL: VIDEO when the post has a video URL,
        // otherwise IMAGE.
        val output = PhotoFileStore.getNewSharedCacheFile(if (post.videoUrl != null) PhotoFileStore.FileType.VIDEO else PhotoFileStore.FileType.IMAGE)
        // A video URL wins; otherwise the image URL scaled to ORIGINAL is used. If neither exists,
        // NullPointerException is thrown before any download starts.
        val videoUrl = post.videoUrl ?:
                post.imageUrl?.scaleUrlBy(ScaleClass.ORIGINAL) ?:
                throw NullPointerException()
        HttpClient.download(videoUrl, output, {
            onSuccess(output)
        }, {
            // Only the HTTP status code from the download failure is passed on in the
            // RaltetroError.
            onFailure(RaltetroError(it.statusCode))
        })
    }
}
