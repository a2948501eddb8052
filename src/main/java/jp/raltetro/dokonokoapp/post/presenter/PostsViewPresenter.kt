package jp.raltetro.dokonokoapp.post.presenter

/**
 * 主に記事一覧表示画面のために用意されたPresenter
 */
interface PostsViewPresenter {
    /**
     * Viewで指定したポストが選択された場合に呼ばれる
     */
    fun postSelected(postId: Long)
}
