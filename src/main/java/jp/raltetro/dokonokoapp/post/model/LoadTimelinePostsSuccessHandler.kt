/*
 * Success callback for a timeline-posts load; the whole list, empty or not, goes unchanged to the
 * sender's onSuccess.
 */
package jp.raltetro.dokonokoapp.post.model

import jp.raltetro.dokonokoapp.api.model.response.PostResponse

class LoadTimelinePostsSuccessHandler (private val sender: TimelinePostsLoad) : (List<PostResponse>) -> Unit {
    override fun invoke(responses: List<PostResponse>) {
        sender.onSuccess(responses)
    }
}
