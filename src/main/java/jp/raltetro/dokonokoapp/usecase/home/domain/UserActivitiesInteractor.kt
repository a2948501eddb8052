/*
 * Pages through a user's feed, fetching notifications for NEWS or activity history for HISTORY
 * from the matching repository, NUMBER_OF_ITEM_PER_PAGE items at a time. load restarts from page
 * one and replaces the held items, while loadNext appends older items requested below the last
 * loaded item's id. Both hand the caller the whole accumulated list after the optional filter
 * runs. Shared flags drop calls made while a request is in flight and, after an empty page, answer
 * with empty pages without a repository call. updateReadNotificationId then records the first
 * loaded notification as read.
 */
package jp.raltetro.dokonokoapp.usecase.home.domain

import jp.raltetro.dokonokoapp.model.Activity
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.news.model.NotificationsRepository
import jp.raltetro.dokonokoapp.usecase.home.model.ActivitiesRepository

class UserActivitiesInteractor(val type: Type, val filter: ActivityFilter? = null) {

    data class UserActivities(val activities: List<Activity>, val readNotificationId: Long? = null)

    enum class Type {
        NEWS,
        HISTORY,
    }

    private var data: UserActivities = UserActivities(emptyList())

    private var isFinished = false

    val endOfItem: Boolean
        get() = isFinished

    private var isLoading = false

    private var lessThanId: Long? = null

    fun load(onSuccess: (List<Activity>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        // Clearing the end flag lets a reload fetch again after an earlier empty page.
        isFinished = false
        loadImpl(
                page = 1,
                lessThanId = null,
                onSuccess = {
                    data = it
                    lessThanId = it.activities.lastOrNull()?.id
                    onSuccess.invoke(filteredResult)
                },
                onFailure = onFailure
        )
    }

    fun loadNext(onSuccess: (List<Activity>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        // An empty page sets lessThanId to null, but isFinished is then true, so later calls
        // return empty pages until load runs again.
        loadImpl(
                page = null,
                lessThanId = lessThanId,
                onSuccess = {
                    data = UserActivities(data.activities + it.activities, it.readNotificationId)
                    lessThanId = it.activities.lastOrNull()?.id
                    onSuccess.invoke(filteredResult)
                },
                onFailure = onFailure
        )
    }

    /**
     * The filter runs on every read, over all accumulated items rather than only the latest page.
     */
    val filteredResult: List<Activity>
        get() = filter?.execute(data.activities) ?: data.activities

    // Marks the newest notification as read when it differs from the stored read id.
    fun updateReadNotificationId() {
        if (type != Type.NEWS) return
        val latestNotificationId = data.activities.firstOrNull()?.id
        // With no items, latestNotificationId is null and the let below does nothing; the stored
        // id changes only when the server call succeeds, and failures are ignored.
        if (latestNotificationId != data.readNotificationId) {
            data.activities.firstOrNull()?.let {
                NotificationsRepository().updateReadNotificationId(
                        it.id,
                        onSuccess = { data = UserActivities(data.activities, it.id) },
                        onFailure = {}
                )
            }
        }
    }

    private fun loadImpl(
            page: Long?,
            lessThanId: Long?,
            onSuccess: (UserActivities) -> Unit,
            onFailure: (RaltetroError) -> Unit
    ) {
        // Keeps the known read id so an appended empty page does not clear it.
        if (isFinished) {
            onSuccess.invoke(UserActivities(emptyList(), data.readNotificationId))
        } else {
            // A call made while loading returns without invoking either callback.
            if (isLoading) return
            isLoading = true
            when (type) {
                Type.NEWS -> {
                    // isLoading is cleared before calling back, so the callback can start the next
                    // page.
                    NotificationsRepository()
                            .load(page, lessThanId, NUMBER_OF_ITEM_PER_PAGE,
                                    onSuccess = {
                                        isFinished = it.notifications.size == 0
                                        isLoading = false
                                        onSuccess.invoke(UserActivities(it.notifications, it.readNotificationId))
                                    },
                                    onFailure = {
                                        isLoading = false
                                        onFailure.invoke(it)
                                    }
                            )
                }
                Type.HISTORY -> {
                    ActivitiesRepository()
                            .load(page, lessThanId, NUMBER_OF_ITEM_PER_PAGE, onSuccess = {
                                isFinished = it.isEmpty()
                                isLoading = false
                                onSuccess.invoke(UserActivities(it))
                            },
                                    onFailure = {
                                        isLoading = false
                                        onFailure.invoke(it)
                                    })
                }
            }
        }
    }

    companion object {
        /**
         * Readable anywhere but settable only inside this class; it stays 20 here.
         */
        var NUMBER_OF_ITEM_PER_PAGE: Int = 20
            private set
    }
}
