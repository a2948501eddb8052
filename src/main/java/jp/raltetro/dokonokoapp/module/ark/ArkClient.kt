/*
 * Fetches shelters near a coordinate from a remote HTTP API and passes the Gson-parsed result to
 * caller-supplied callbacks. Each searchShelters call builds a new Retrofit instance, formats the
 * coordinates, requests up to ten results of type TYPE_SHELTER, and enqueues the call
 * asynchronously. Exactly one of onSuccess or onFailure runs per request, and HTTP error responses
 * count as failures.
 */
package jp.raltetro.dokonokoapp.module.ark

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ArkClient {
    private val BASE_URL = "https://api.hinanjyo.jp"
    val TYPE_SHELTER = 1

    /**
     * 避難所の取得
     * @param lat 緯度
     * @param lng 経度
     * @param onSuccess 成功時のコールバック
     * @param onFailure 失敗時のコールバック
     */
    fun searchShelters(
        lat: Double,
        lng: Double,
        onSuccess: (Shelter) -> Unit,
        onFailure: () -> Unit
    ) {
        val retrofit = createClient()

        val client = retrofit.create(ArkApi::class.java)
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and six
        // decimals trims the coordinate, so 35.6812362 becomes "35.681236" in the URL path.
        val call = client.searchShelter(
            String.format(java.util.Locale.US, "%.6f", lat),
            String.format(java.util.Locale.US, "%.6f", lng),
            10,
            TYPE_SHELTER.toString()
        )

        call.enqueue(object : Callback<Shelter> {
            override fun onResponse(call: Call<Shelter>, response: Response<Shelter>) {
                // エラー応答では body が null になる
                val body = response.body()
                if (body != null) {
                    onSuccess.invoke(body)
                } else {
                    onFailure.invoke()
                }
            }

            override fun onFailure(call: Call<Shelter>, t: Throwable) {
                onFailure.invoke()
            }
        })
    }

    private fun createClient(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
