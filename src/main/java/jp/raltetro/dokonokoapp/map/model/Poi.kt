/*
 * Point-of-interest holder with nullable fields, marked @Parcel for Parceler.
 */
package jp.raltetro.dokonokoapp.map.model

import com.google.android.gms.maps.model.LatLng
import org.parceler.Parcel

@Parcel
class Poi {

    var name: String? = null
    var address: String? = null
    var location: LatLng? = null

}
