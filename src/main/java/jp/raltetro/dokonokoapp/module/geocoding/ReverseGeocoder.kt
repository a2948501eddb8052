/*
 * Contract for turning a location into a place name, or null if none is found.
 */
package jp.raltetro.dokonokoapp.module.geocoding

import android.location.Location

interface ReverseGeocoder {
    fun reverseGeocode(location: Location, resultCallback: (String?) -> Unit)
}
