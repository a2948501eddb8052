/*
 * Builds a modifyPetState call for one pet and wraps its single state string in a map with one
 * entry.
 */
package jp.raltetro.dokonokoapp.api.model.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit

class ModifyPetStateRequest(
        val token: String,
        val petId : Long,
        val state : String
): BaseRequest<ResponseBody>() {
    override fun getCall(retrofit: Retrofit): Call<ResponseBody> {
        // The key is always "state", so the body has only that one field, whatever state holds.
        return retrofit.create(ShippoesService::class.java).modifyPetState(tokenForHeader(token), petId = petId, params = mapOf("state" to state))
    }
}
