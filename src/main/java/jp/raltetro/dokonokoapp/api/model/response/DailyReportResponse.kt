/*
 * Gson target for the daily report: the hot-post and three-shelf fields of BookshelvesResponse,
 * plus a pickup pet, hot videos, a poem and trivia.
 */
package jp.raltetro.dokonokoapp.api.model.response

import com.google.gson.annotations.SerializedName
import jp.raltetro.dokonokoapp.model.DailyReport

/**
 * Renamed keys: pickup to featuredPet, hot_videos to recommendedMovie, knowledge to trivia; only
 * featuredPet is nullable.
 */
data class DailyReportResponse(
    @SerializedName("hot_posts") override val hotPosts: List<HotPostResponse>,
    @SerializedName("pickup") override val featuredPet: PickupPetResponse?,
    @SerializedName("newbie") override val newbie: BookshelfResponse,
    @SerializedName("popular_tag") override val popularTag: BookshelfResponse,
    @SerializedName("recommend") override val recommend: BookshelfResponse,
    @SerializedName("hot_videos") override val recommendedMovie: List<PostResponse>,
    @SerializedName("poem") override val poem: PoemResponse,
    @SerializedName("knowledge") override val trivia: TriviaResponse
) : DailyReport
