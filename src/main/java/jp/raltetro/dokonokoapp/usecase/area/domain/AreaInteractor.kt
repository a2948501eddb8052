/*
 * Loads area data and missing reports near a Location, each from its own repository. Results and
 * errors go back only through the given callbacks. Each method reduces `within` to whole thousands
 * by integer division before passing it on: 2500 becomes 2, 999 becomes 0, and null stays null.
 */
package jp.raltetro.dokonokoapp.usecase.area.domain

import android.location.Location
import jp.raltetro.dokonokoapp.missing.model.ServerMissing
import jp.raltetro.dokonokoapp.model.Areas
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.model.Missing
import jp.raltetro.dokonokoapp.usecase.area.model.AreaRepository

class AreaInteractor {
    private val repository = AreaRepository()
    private val missingRepository = ServerMissing()

    fun loadAreaInfo(location: Location, within: Int?, onSuccess: (Areas) -> Unit, onFailure: (RaltetroError) -> Unit) {
        val latitude = location.latitude
        val longitude = location.longitude
        repository.getAreas(latitude, longitude, within?.let { it / 1000 }, onSuccess, onFailure)
    }

    fun loadMissings(location: Location, within: Int?, onSuccess: (List<Missing>) -> Unit, onFailure: (RaltetroError) -> Unit) {
        val latitude = location.latitude
        val longitude = location.longitude
        missingRepository.getMissings(latitude, longitude, within?.let { it / 1000 }, onSuccess, onFailure)
    }
}
