package jp.raltetro.dokonokoapp.news.domain

import jp.raltetro.dokonokoapp.model.Activity
import jp.raltetro.dokonokoapp.news.model.NotificationsRepository
import org.greenrobot.eventbus.EventBus

object NewsInteractor {

    private val repository = NotificationsRepository()

    // ローディング中
    private var isLoading = false

    /**
     * 前回見た記事と新着が変化あった場合のみ更新
     *
     */
    fun checkNewArrivedNews(callback: ((activity: Activity?) -> Unit)? = null) {
        // A call made while loading is dropped, and its callback is never invoked.
        if(isLoading) return

        isLoading = true
        repository.loadLatest({ latest ->
            val notification = latest.notification
            val readNotificationId = latest.readNotificationId
            if (notification != null) {

                // News only when the latest id is above the read id: read 5, latest 7 posts true.
                if ( readNotificationId == null || readNotificationId.toLong() < notification.id ) {
                    callback?.invoke(notification)
                    EventBus.getDefault().post(ArrivedNewsEvent(true, notification))
                } else {
                    callback?.invoke(null)
                    EventBus.getDefault().post(ArrivedNewsEvent(false))
                }
            }else{
                callback?.invoke(null)
                EventBus.getDefault().post(ArrivedNewsEvent(false))
            }
            isLoading = false
        }) {
            // On failure only the flag is reset; no callback or event fires.
            isLoading = false
        }
    }

    data class ArrivedNewsEvent(
        val hasNews: Boolean,
        val latest: Activity? = null
    )
}
