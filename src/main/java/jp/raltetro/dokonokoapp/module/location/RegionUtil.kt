/*
 * Tests whether a map coordinate lies inside a fixed rectangle drawn around Japan.
 */
package jp.raltetro.dokonokoapp.module.location

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object RegionUtil {

    //日本全域を含む矩形範囲
    val japanLagLngBounds =
        LatLngBounds.Builder()
            .include(
                LatLng(
                    45.544831,
                    149.057007
                )
            )
            .include(
                LatLng(
                    45.844108,
                    141.130371
                )
            )
            .include(
                LatLng(
                    34.696461,
                    129.133301
                )
            )
            .include(
                LatLng(
                    23.760209,
                    122.261353
                )
            )
            .include(
                LatLng(
                    24.274509,
                    153.987465
                )
            )
            .include(
                LatLng(
                    45.544831,
                    149.057007
                )
            )
            .build()

    /**
     * This is only a rectangle test, so any point inside the box returns true, including open sea.
     */
    fun isInJapan(location: LatLng) : Boolean {
        return japanLagLngBounds.contains(location)
    }
}
