/*
 * Deserialized reply carrying book and post lists through the Areas interface.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Areas

data class AreasResponse(
    @SerializedName("pets")
    override val books: List<BookResponse>,

    @SerializedName("posts")
    override val posts: List<PostResponse>
) : Areas
