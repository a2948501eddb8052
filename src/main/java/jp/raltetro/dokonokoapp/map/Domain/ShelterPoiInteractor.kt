package jp.raltetro.dokonokoapp.map.Domain

import com.google.android.gms.maps.model.LatLng
import jp.raltetro.dokonokoapp.map.model.Poi
import jp.raltetro.dokonokoapp.map.model.ShelterRepository
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.location.RegionUtil
import jp.raltetro.dokonokoapp.module.place.PlaceProvider

class ShelterPoiInteractor: PoiInteractor {

    private val repository = ShelterRepository()

    override fun searchPoi(lat: Double, lng: Double, onSucess: (List<Poi>) -> Unit, onFailure: (error: RaltetroError) -> Unit) {
        if (RegionUtil.isInJapan(LatLng(lat, lng))) {
            // Repository failures carry no detail, so every shelter failure is reported as
            // RaltetroError(-1).
            repository.searchShelters(lat, lng, onSucess, { onFailure(RaltetroError(-1)) })
        } else {
            // Outside Japan no shelter data is available, so nearby places are shown instead
            PlaceProvider.searchPlaces(LatLng(lat, lng), 3000.toDouble()) { places ->
                onSucess(places.map {
                    // Places supply only name and location, so address stays null on these POIs.
                    Poi().apply {
                        name = it.name
                        location = it.location
                    }
                })
            }
        }
    }

}
