/*
 * Looks up parks near a point through the Google Places nearby search web API and hands their
 * names and coordinates to a callback. searchPlaces builds the request from the shared Retrofit
 * client, sends it asynchronously and maps the JSON results array into Place values. Nothing
 * reports a failed search, so the callback may never run.
 */
package jp.raltetro.dokonokoapp.module.place

import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject

import java.util.Locale

import jp.raltetro.dokonokoapp.R
import jp.raltetro.dokonokoapp.model.string.Resource

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

object PlaceProvider {

    private val retrofit = Retrofit.Builder()
        .baseUrl("https://maps.googleapis.com")
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    interface PlaceAPI {
        @GET("/maps/api/place/nearbysearch/json")
        fun nearbySearch(
            @Query("key") key: String = Resource.loadString(R.string.google_map_api_key),
            @Query("location") location: String,
            @Query("radius") radius: Int,
            @Query("types") types: String,
            @Query("language") lang: String = Locale.getDefault().language
        ) : Call<JsonObject>
    }


    data class Place(val name: String, val location: LatLng)

    fun searchPlaces(center: LatLng, distanceMeter: Double, resultCallback: (result: List<Place>) -> Unit) {
        val api = retrofit.create(PlaceAPI::class.java)

        /**
         * Example: a center of 35.6,139.7 and 1500.9 m give location "35.6,139.7" and radius 1500,
         * since toInt drops the fraction.
         */
        val call = api.nearbySearch(
            location = "${center.latitude},${center.longitude}",
            radius = distanceMeter.toInt(),
            types = "park")

        call.enqueue(object : Callback<JsonObject> {

            override fun onResponse(call: Call<JsonObject>?, response: Response<JsonObject>) {
                // Error responses carry no body and are ignored like failures
                val result =  (response.body() ?: return).getAsJsonArray("results")
                    .map { place ->
                        val location =  place.asJsonObject.getAsJsonObject("geometry").getAsJsonObject("location")
                        Place(
                            name = place.asJsonObject["name"].asString,
                            location = LatLng(
                                location["lat"].asDouble,
                                location["lng"].asDouble))
                    }
                resultCallback.invoke(result)
            }

            override fun onFailure(call: Call<JsonObject>?, t: Throwable?) {}
        })
    }
}
