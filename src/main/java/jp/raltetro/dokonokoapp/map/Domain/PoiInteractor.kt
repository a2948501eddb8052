package jp.raltetro.dokonokoapp.map.Domain

import jp.raltetro.dokonokoapp.map.model.Poi
import jp.raltetro.dokonokoapp.model.RaltetroError

interface PoiInteractor {

    /**
     * Results arrive only through the callbacks; onFailure receives a RaltetroError rather than an
     * exception.
     */
    fun searchPoi(lat: Double, lng: Double, onSucess: (List<Poi>) -> Unit, onFailure: (error: RaltetroError) -> Unit)

}
