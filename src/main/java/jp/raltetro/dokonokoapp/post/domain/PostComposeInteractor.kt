/*
 * Passes post creation, editing and tag-suggestion requests to ServerPosts and
 * LocalHashtagHistory. After a successful create or edit, it posts a PostEvent on the default
 * EventBus so subscribers learn of the change. Share settings for Facebook and Twitter are packed
 * into a SharePostParams only when at least one token is given.
 */
package jp.raltetro.dokonokoapp.post.domain

import java.util.Date
import jp.raltetro.dokonokoapp.api.model.request.SharePostParams
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.local.PostEvent
import jp.raltetro.dokonokoapp.module.facebook.FacebookInteractive
import jp.raltetro.dokonokoapp.module.twitter.TwitterAuthorizer
import jp.raltetro.dokonokoapp.post.model.EditingPost
import jp.raltetro.dokonokoapp.post.model.LocalHashtagHistory
import jp.raltetro.dokonokoapp.post.model.ServerPosts
import org.greenrobot.eventbus.EventBus

class PostComposeInteractor {

    private val server = ServerPosts()
    private val tagRepository = LocalHashtagHistory()

    /**
     * 写真、動画投稿を作成
     */
    fun createPost(bookIds: List<Long>, image: ByteArray, imageMimeType: String, video: ByteArray?, videoMimeType: String?, comment: String?, latitude: Double?, longitude: Double?, place: String?, picturedAt: Date?, facebookToken: FacebookInteractive.TokenInfo?, facebookAudience: FacebookInteractive.PublishAudience?, twitterToken: TwitterAuthorizer.AuthToken?, onSuccess: (post: Post) -> Unit, onFailure: (error: RaltetroError) -> Unit) {
        // Params stay null when neither token is present; with only one token, the other
        // platform's entry is null, and the comment is copied into each present entry.
        val params = if (facebookToken != null || twitterToken != null) {
            val facebook = if (facebookToken != null) {
                SharePostParams.ShareFacebookParams(facebookToken.token, facebookAudience?.value, comment)
            } else {
                null
            }
            val twitter = if (twitterToken != null) {
                SharePostParams.ShareTwitterParams(twitterToken.token, twitterToken.secret, comment)
            } else {
                null
            }
            SharePostParams(facebook, twitter)
        } else {
            null
        }

            server.createPost(bookIds, image, imageMimeType, video, videoMimeType, comment, latitude, longitude, place, picturedAt, params, { post ->
            onSuccess(post)
                // The event is posted after the caller's onSuccess runs, and only on success;
                // failures go straight to onFailure.
                EventBus.getDefault().post(PostEvent(post.postId, PostEvent.Action.CREATE))
        }, onFailure)
    }

    /**
     * コメント、ブック、位置情報を編集する
     */
    fun modifyPost(postId: Long, editingPost: EditingPost, onSuccess: () -> Unit, onFailure: (error: RaltetroError) -> Unit) {
        // bookIds must be set on editingPost; a null value throws before any request is sent.
        server.modifyPost(postId, editingPost.comment, editingPost.bookIds!!, editingPost.latitude, editingPost.longitude, editingPost.place, {
            onSuccess()
            EventBus.getDefault().post(PostEvent(postId, PostEvent.Action.EDIT))
        }, onFailure)
    }

    /**
     * 入力途中のタグに対するタグ候補を取得する
     */
    fun getTagSuggestions(word: String, result: (tags: List<String>) -> Unit) {
        // The result callback is handed straight to the repository.
        tagRepository.loadTagSuggestionsForWord(word, result)
    }
}
