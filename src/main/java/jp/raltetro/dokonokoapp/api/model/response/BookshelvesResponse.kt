/*
 * Gson target for the shelves payload: a hot-post list plus three named shelves, each parsed by
 * BookshelfResponse.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.Bookshelves

/**
 * Snake_case JSON keys map onto camelCase properties.
 */
data class BookshelvesResponse(
    @SerializedName("hot_posts") override val hotPosts: List<HotPostResponse>,
    @SerializedName("newbie") override val newbie: BookshelfResponse,
    @SerializedName("popular_tag") override val popularTag: BookshelfResponse,
    @SerializedName("recommend") override val recommend: BookshelfResponse) : Bookshelves
