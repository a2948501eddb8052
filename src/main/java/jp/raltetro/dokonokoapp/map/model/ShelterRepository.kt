/*
 * Fetches shelters near a point from ArkClient and flattens the results of all sections into one
 * Poi list. Failures are passed straight through to onFailure.
 */
package jp.raltetro.dokonokoapp.map.model

import com.google.android.gms.maps.model.LatLng
import jp.raltetro.dokonokoapp.module.ark.ArkClient

class ShelterRepository {

    fun searchShelters(lat: Double, lng: Double, onSuccess: (List<Poi>) -> Unit, onFailure: () -> Unit) {
        ArkClient.searchShelters(lat, lng, {
            onSuccess(it.sections.flatMap { section ->
                section.results.filter { it.latitude != null && it.longitude != null }.map {
                    Poi().apply {
                        name = it.title
                        address = it.address
                        location = LatLng(it.latitude!!, it.longitude!!)
                    }
                }
            })
        }, onFailure)
    }


}
