/*
 * A posts pager for the timeline, the same as PostsPagerActivity except that it uses a
 * TimelinePostsPagerPresenter.
 */
package jp.raltetro.dokonokoapp.usecase.timeline.view

import jp.raltetro.dokonokoapp.post.presenter.PostsPagerPresenter
import jp.raltetro.dokonokoapp.post.view.PostsPagerActivity
import jp.raltetro.dokonokoapp.usecase.timeline.presenter.TimelinePostsPagerPresenter

class TimelinePostsPagerActivity : PostsPagerActivity() {

    override var presenter: PostsPagerPresenter = TimelinePostsPagerPresenter()

}
