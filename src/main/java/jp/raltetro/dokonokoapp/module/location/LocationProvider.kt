/*
 * Contract for callback-based continuous location updates, stopping them, and one-off requests.
 */
package jp.raltetro.dokonokoapp.module.location

import android.location.Location

interface LocationProvider {
    fun startUpdateLocation(callback: (Location) -> Unit)
    fun stopUpdateLocation()

    fun requestSingleLocation(callback: (Location) -> Unit)
}
