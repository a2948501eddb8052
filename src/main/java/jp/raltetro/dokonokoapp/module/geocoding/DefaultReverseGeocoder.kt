/*
 * Reverse-geocodes with the platform Geocoder off the calling thread. The callback gets the first
 * of up to five addresses that has both a locality and a sub-locality, or null.
 */
package jp.raltetro.dokonokoapp.module.geocoding

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.util.Log
import jp.raltetro.dokonokoapp.module.thread.DefaultDispatch

class DefaultReverseGeocoder(val context: Context) : ReverseGeocoder {

    override fun reverseGeocode(location: Location, resultCallback: (String?) -> Unit) {
        DefaultDispatch.async({
            try {
                Geocoder(context).getFromLocation(location.latitude, location.longitude, 5)
            } catch (e: Exception) {
                Log.e("DefaultReverseGeocoder", e.toString())
                // Any geocoder exception becomes null, so the callback still fires, with null.
                null
            }
        }, { result ->
            val addr = result?.firstOrNull { it.locality != null && it.subLocality != null }
            if (addr == null) {
                resultCallback(null)
            } else {
                // Joined with no space, unlike APIReverseGeocoder: "Sapporo" and "Chuo" give
                // "SapporoChuo".
                resultCallback(addr.locality + addr.subLocality)
            }
        })
    }
}
