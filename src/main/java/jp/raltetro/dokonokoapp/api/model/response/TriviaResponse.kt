/*
 * Gson mapping of a trivia item that exposes the JSON content field as description.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Trivia

data class TriviaResponse(
  @SerializedName("id")
  override val id: Long,
  @SerializedName("content")
  override val description: String
) : Trivia
