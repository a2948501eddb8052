/*
 * Mirrors the JSON body of the shelter search as Gson-mapped data classes: a response holds named
 * sections, and each section lists result items with an id and optional title, address, annotation
 * and coordinates.
 */
package jp.raltetro.dokonokoapp.module.ark

import com.google.gson.annotations.SerializedName

data class Shelter(
    @SerializedName("sections")
    val sections: List<Section>,
    @SerializedName("responseType")
    val responseType: String
) {

    data class Section(
        @SerializedName("title")
        val title: String?,

        @SerializedName("results")
        val results: List<Item> = listOf()
    ) {
        /**
         * Every field except id is nullable, so callers must check latitude and longitude before
         * placing an item on a map.
         */
        data class Item(
            @SerializedName("id")
            val id: Long,

            @SerializedName("title")
            val title: String?,

            @SerializedName("address")
            val address: String?,

            @SerializedName("annotationId")
            val annotationId: Int?,

            @SerializedName("annotationImage")
            val annotationImage: String?,

            @SerializedName("latitude")
            val latitude: Double?,

            @SerializedName("longitude")
            val longitude: Double?
        )
    }
}
