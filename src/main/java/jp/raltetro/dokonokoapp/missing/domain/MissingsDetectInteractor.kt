/*
 * Checks for lost pets near the device. When location permission is granted, it takes one location
 * fix, asks AreaInteractor for missing reports within a fixed radius, and broadcasts the result as
 * a DetectMissingsEvent on the default EventBus. As a singleton, it keeps a single isLoading flag,
 * so overlapping calls are dropped until the current lookup ends.
 */
package jp.raltetro.dokonokoapp.missing.domain

import jp.raltetro.dokonokoapp.model.location.RaltetroLocationProvider
import jp.raltetro.dokonokoapp.model.permission.RaltetroPermissionResolver
import jp.raltetro.dokonokoapp.module.location.LocationProvider
import jp.raltetro.dokonokoapp.usecase.area.domain.AreaInteractor
import org.greenrobot.eventbus.EventBus

object MissingsDetectInteractor {

    /**
     * Search radius in metres passed to loadMissings around the fetched location.
     */
    private val DETECT_RADIUS_METER = 4000

    private val areaInteractor = AreaInteractor()

    private val locationProvider: LocationProvider = RaltetroLocationProvider.instance()

    /**
     * Set before the location request and cleared in both the success and failure callbacks; while
     * it is true, further startDetectingMissings calls do nothing.
     */
    private var isLoading = false

    fun startDetectingMissings() {
        if (RaltetroPermissionResolver.isGrantedLocationPermission && !isLoading) {
            isLoading = true
            locationProvider.requestSingleLocation { loc ->
                areaInteractor.loadMissings(loc, DETECT_RADIUS_METER,
                        onSuccess = { missings ->
                            // 本人以外の迷子ペットがでたとき
                            if (missings.isNotEmpty() && missings.any { !it.book.isMine }) {
                                // Only reports whose book is not the user's own count. For
                                // example, three results with one of them the user's own give
                                // found true and two ids.
                                EventBus.getDefault()
                                        .post(DetectMissingsEvent(true, missings.filter { !it.book.isMine }.map { it.missingId }))
                                isLoading = false
                            } else {
                                // No results, or only the user's own, still post an event with
                                // found false and an empty list, so subscribers get a result
                                // either way.
                                EventBus.getDefault()
                                        .post(DetectMissingsEvent(false, emptyList()))
                                isLoading = false
                            }
                        },
                        onFailure = {
                            isLoading = false
                        }
                )
            }
        }
    }

    /**
     * Payload posted after each successful lookup; missingIds is empty whenever found is false.
     */
    data class DetectMissingsEvent(val found: Boolean, val missingIds: List<Long>)

}
