package jp.raltetro.dokonokoapp.module.ark

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Every argument is placed in the URL path, so latitude and longitude must arrive already
 * formatted as text.
 */
interface ArkApi {

    /**
     * 避難所の取得
     * @param lat 緯度
     * @param lng 経度
     * @param limit 取得する最大数
     * @param types 取得するデータの種類
     */
    @GET("/v/2/shelter/index/lat/{lat}/lng/{lng}/limit/{limit}/only/{types}")
    fun searchShelter(
        @Path("lat") lat: String,
        @Path("lng") lng: String,
        @Path("limit") limit: Int,
        @Path("types") types: String
    ): Call<Shelter>
}
