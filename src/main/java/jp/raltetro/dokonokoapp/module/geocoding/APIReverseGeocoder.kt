/*
 * Turns a location into a place name by calling the Google Geocoding web API through Retrofit and
 * reading the JSON by hand. reverseGeocode builds the latlng query and enqueues the call. It then
 * passes the callback either "locality sublocality" or null. GeocodingAPI supplies the key and the
 * device language as default query values.
 */
package jp.raltetro.dokonokoapp.module.geocoding

import android.location.Location
import com.google.gson.JsonObject
import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

object APIReverseGeocoder : ReverseGeocoder {
    private val retrofit = Retrofit.Builder()
            .baseUrl("https://maps.googleapis.com")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    override fun reverseGeocode(location: Location, resultCallback: (String?) -> Unit) {
        // Coordinates are joined as "lat,lng", for example "35.68,139.76"; key and language take
        // the defaults from GeocodingAPI.
        val call = retrofit.create(GeocodingAPI::class.java).geocode(location = "${location.latitude},${location.longitude}")
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>?, response: Response<JsonObject>) {
                val body = response.body()
                // Retrofit gives a null body for non-2xx responses, so an HTTP error reaches the
                // callback as null.
                if (body == null) {
                    resultCallback(null)
                    return
                }
                val results = body.getAsJsonArray("results")
                var locality: String? = null
                var subLocality: String? = null
                // Stop scanning as soon as both locality and sub-locality are found
                for (result in results) {
                    for (component in result.asJsonObject.getAsJsonArray("address_components")) {
                        for (type in component.asJsonObject.getAsJsonArray("types")) {
                            // The two names may come from different components or different
                            // results; a later match overwrites an earlier one until both are set.
                            when (type.asString) {
                                "locality" -> locality = component.asJsonObject.get("long_name").asString
                                "sublocality_level_1" -> subLocality = component.asJsonObject.get("long_name").asString
                            }
                            if (locality != null && subLocality != null) break
                        }
                        if (locality != null && subLocality != null) break
                    }
                    if (locality != null && subLocality != null) break
                }

                // Only a pair counts: locality "Sapporo" with sub-locality "Chuo" gives "Sapporo
                // Chuo", and a locality alone gives null.
                resultCallback(if (locality != null && subLocality != null) "$locality $subLocality" else null)
            }

            override fun onFailure(call: Call<JsonObject>?, t: Throwable?) {
                // Network or conversion failures reach the callback the same way as no match, as
                // null.
                resultCallback(null)
            }
        })
    }

    /**
     * Kotlin evaluates default arguments on each call, so the language follows the locale current
     * at request time.
     */
    interface GeocodingAPI {
        @GET("/maps/api/geocode/json")
        fun geocode(
                @Query("key") key: String = Resource.loadString(R.string.google_map_api_key),
                @Query("latlng") location: String,
                @Query("language") lang: String = Locale.getDefault().language
        ): Call<JsonObject>
    }
}
