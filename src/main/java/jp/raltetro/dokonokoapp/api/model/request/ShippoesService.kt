package jp.raltetro.dokonokoapp.api.model.request

import jp.raltetro.dokonokoapp.api.model.response.AccessTokenResponse
import jp.raltetro.dokonokoapp.api.model.response.ActivityResponse
import jp.raltetro.dokonokoapp.api.model.response.AreasResponse
import jp.raltetro.dokonokoapp.api.model.response.AuthorizationResponse
import jp.raltetro.dokonokoapp.api.model.response.BlockResponse
import jp.raltetro.dokonokoapp.api.model.response.BookResponse
import jp.raltetro.dokonokoapp.api.model.response.BookshelfResponse
import jp.raltetro.dokonokoapp.api.model.response.BookshelvesResponse
import jp.raltetro.dokonokoapp.api.model.response.CommentResponse
import jp.raltetro.dokonokoapp.api.model.response.DailyReportResponse
import jp.raltetro.dokonokoapp.api.model.response.LatestNotificationResponse
import jp.raltetro.dokonokoapp.api.model.response.MissingMessageResponse
import jp.raltetro.dokonokoapp.api.model.response.MissingResponse
import jp.raltetro.dokonokoapp.api.model.response.NotificationFilterResponse
import jp.raltetro.dokonokoapp.api.model.response.NotificationResponse
import jp.raltetro.dokonokoapp.api.model.response.PostResponse
import jp.raltetro.dokonokoapp.api.model.response.SessionResponse
import jp.raltetro.dokonokoapp.api.model.response.TokenInfoResponse
import jp.raltetro.dokonokoapp.api.model.response.UserResponse
import jp.raltetro.dokonokoapp.api.model.response.VisitorResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The Authorization header value for a bearer token, e.g. "abc" becomes "Bearer abc".
 */
fun tokenForHeader(token: String): String = "Bearer $token"

/**
 * The backend's API under the base URL (R.string.api_base_url). Request bodies are JSON; media go
 * inside them as base64 data URIs.
 */
interface ShippoesService {

    // sessions, visitors, OAuth, passwords, device tokens

    @POST("api/v1/sessions")
    fun requestSession(@Body params: Map<String, @JvmSuppressWildcards Any?>): Call<SessionResponse>

    @POST("api/v1/visitors")
    fun loginAsVisitor(@Body params: Map<String, @JvmSuppressWildcards Any?>): Call<VisitorResponse>

    @GET("oauth/authorize")
    fun authorize(@Query("client_id") clientId: String, @Query("visitor_id") visitorId: String?,
                  @Query("claim") claim: String?, @Query("response_type") responseType: String,
                  @Query("redirect_uri") redirectUri: String, @Query("scope") scope: String): Call<AuthorizationResponse>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("oauth/token")
    fun createToken(@Body query: String): Call<AccessTokenResponse>

    @GET("oauth/token/info")
    fun getTokenInfo(@Query("access_token") accessToken: String): Call<TokenInfoResponse>

    @POST("api/v1/password_resets")
    fun resetPassword(@Body params: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>

    @PUT("api/v1/password_resets/{renewToken}")
    fun changePassword(@Path("renewToken") renewToken: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>

    @POST("api/v1/registration_tokens")
    fun postRegistrationToken(@Header("Authorization") authorization: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>

    // users

    @GET("api/v1/users/{userId}")
    fun getUser(@Header("Authorization") authorization: String, @Path("userId") userId: Long, @Query("locale") locale: String): Call<UserResponse>

    @POST("api/v1/users")
    fun createUser(@Header("Authorization") authorization: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<UserResponse>

    @PUT("api/v1/users/{userId}")
    fun modifyUser(@Header("Authorization") authorization: String, @Path("userId") userId: Long, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>

    @DELETE("api/v1/users/{userId}")
    fun deleteUser(@Header("Authorization") authorization: String, @Path("userId") userId: Long): Call<ResponseBody>

    @POST("api/v1/users/authorized")
    fun userAuthorized(@Header("Authorization") authorization: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<UserResponse>

    @GET("api/v1/users/search")
    fun searchUsers(@Header("Authorization") authorization: String, @Query("name") name: String, @Query("page") page: Long,
                    @Query("per_page") perPage: Int, @Query("locale") locale: String): Call<List<UserResponse>>

    @GET("api/v1/books/{bookId}/followers")
    fun getBooksFollowers(@Header("Authorization") authorization: String, @Path("bookId") bookId: Long, @Query("page") page: Long,
                          @Query("per_page") perPage: Int, @Query("locale") locale: String): Call<List<UserResponse>>

    @GET("api/v1/users/{userId}/books")
    fun getUserBooks(@Header("Authorization") authorization: String, @Path("userId") userId: Long, @Query("page") page: Long,
                     @Query("per_page") perPage: Int): Call<List<BookResponse>>

    @GET("api/v1/users/{userId}/following_books")
    fun getUserFollowingBooks(@Header("Authorization") authorization: String, @Path("userId") userId: Long, @Query("page") page: Long,
                              @Query("per_page") perPage: Int): Call<List<BookResponse>>

    // blocks

    @GET("api/v1/blocks")
    fun getBlockList(@Header("Authorization") authorization: String, @Query("page") page: Long, @Query("per_page") perPage: Int): Call<List<BlockResponse>>

    @POST("api/v1/blocks")
    fun blockUser(@Header("Authorization") authorization: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>

    @DELETE("api/v1/blocks/{blockId}")
    fun unblockUser(@Header("Authorization") authorization: String, @Path("blockId") blockId: Long): Call<ResponseBody>

    // books ("books" for notebooks, "pets" for pet books; both share one id space)

    @GET("api/v1/{target}/{bookId}")
    fun getBook(@Header("Authorization") authorization: String, @Path("target") target: String, @Path("bookId") bookId: Long): Call<BookResponse>

    @GET("api/v1/books")
    fun getBook(@Header("Authorization") authorization: String, @Query("type") target: String, @Query("identifier") identifier: String): Call<List<BookResponse>>

    @GET("api/v1/pets/{bookId}")
    fun getPetBook(@Header("Authorization") authorization: String, @Path("bookId") bookId: Long): Call<BookResponse>

    @GET("api/v1/tags/{tag}")
    fun getTagBook(@Header("Authorization") authorization: String, @Path("tag") tag: String): Call<BookResponse>

    @POST("api/v1/books")
    fun createBook(@Header("Authorization") authorization: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<BookResponse>

    @POST("api/v1/pets")
    fun createPetBook(@Header("Authorization") authorization: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<BookResponse>

    @PUT("api/v1/{target}/{bookId}")
    fun modifyBook(@Header("Authorization") authorization: String, @Path("target") target: String, @Path("bookId") bookId: Long,
                   @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>

    @PUT("api/v1/pets/{petId}/state")
    fun modifyPetState(@Header("Authorization") authorization: String, @Path("petId") petId: Long, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>

    @DELETE("api/v1/books/{bookId}")
    fun deleteBook(@Header("Authorization") authorization: String, @Path("bookId") bookId: Long): Call<ResponseBody>

    @POST("api/v1/follows")
    fun followBook(@Header("Authorization") authorization: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>

    @DELETE("api/v1/follows/{bookId}")
    fun unfollowBook(@Header("Authorization") authorization: String, @Path("bookId") bookId: Long): Call<ResponseBody>

    @GET("api/v1/books/search")
    fun searchBooks(@Header("Authorization") authorization: String, @Query("type") type: String, @Query("query") query: String,
                    @Query("page") page: Long, @Query("per_page") perPage: Int): Call<List<BookResponse>>

    @GET("api/v1/pets/search")
    fun searchPetBooks(@Header("Authorization") authorization: String, @Query("latitude") latitude: Double, @Query("longitude") longitude: Double,
                       @Query("within") within: Int, @Query("page") page: Long, @Query("per_page") perPage: Int): Call<List<BookResponse>>

    // bookshelves, daily reports

    @GET("api/v1/bookshelves")
    fun getBookshelves(@Header("Authorization") authorization: String, @Query("lang") lang: String): Call<BookshelvesResponse>

    @GET("api/v1/bookshelves/{code}")
    fun getBookshelf(@Header("Authorization") authorization: String, @Path("code") code: String, @Query("lang") lang: String): Call<BookshelfResponse>

    @GET("api/v1/daily_reports")
    fun getDailyReports(@Header("Authorization") authorization: String, @Query("lang") lang: String): Call<DailyReportResponse>

    // posts, comments, likes, shares

    @GET("api/v1/posts")
    fun getPosts(@Header("Authorization") authorization: String, @Query("page") page: Long?, @Query("less_than_id") lessThanId: Long?,
                 @Query("per_page") perPage: Int): Call<List<PostResponse>>

    @GET("api/v1/posts/timeline")
    fun getTimelinePosts(@Header("Authorization") authorization: String, @Query("page") page: Long?, @Query("less_than_id") lessThanId: Long?,
                         @Query("per_page") perPage: Int): Call<List<PostResponse>>

    @GET("api/v1/books/{bookId}/posts")
    fun getBookPosts(@Header("Authorization") authorization: String, @Path("bookId") bookId: Long, @Query("page") page: Long?,
                     @Query("less_than_id") lessThanId: Long?, @Query("per_page") perPage: Int): Call<List<PostResponse>>

    @GET("api/v1/posts/favorites")
    fun getFavoritePosts(@Header("Authorization") authorization: String, @Query("page") page: Long?, @Query("less_than_id") lessThanId: Long?,
                         @Query("per_page") perPage: Int): Call<List<PostResponse>>

    @GET("api/v1/posts/search")
    fun searchPosts(@Header("Authorization") authorization: String, @Query("page") page: Long?, @Query("less_than_id") lessThanId: Long?,
                    @Query("per_page") perPage: Int, @Query("latitude") latitude: Double, @Query("longitude") longitude: Double,
                    @Query("within") within: Int): Call<List<PostResponse>>

    @GET("api/v1/posts/{postId}")
    fun getPost(@Header("Authorization") authorization: String, @Path("postId") postId: Long): Call<PostResponse>

    @GET("api/v1/posts/uuid/{uuid}")
    fun getPostWithUuid(@Header("Authorization") authorization: String, @Path("uuid") uuid: String): Call<PostResponse>

    @POST("api/v1/posts")
    fun createPost(@Header("Authorization") authorization: String, @Body params: CreatePostParams): Call<PostResponse>

    @PUT("api/v1/posts/{postId}")
    fun modifyPost(@Header("Authorization") token: String, @Path("postId") postId: Long, @Body params: ModifyPostParams): Call<ResponseBody>

    @PUT("api/v1/posts/{postId}")
    fun modifyPostComment(@Header("Authorization") token: String, @Path("postId") postId: Long, @Body params: ModifyPostCommentParams): Call<ResponseBody>

    @DELETE("api/v1/posts/{postId}")
    fun deletePost(@Header("Authorization") authorization: String, @Path("postId") postId: Long): Call<ResponseBody>

    @POST("api/v1/posts/{postId}/favorite")
    fun likePost(@Header("Authorization") authorization: String, @Path("postId") postId: Long): Call<ResponseBody>

    @DELETE("api/v1/posts/{postId}/favorite")
    fun unlikePost(@Header("Authorization") authorization: String, @Path("postId") postId: Long): Call<ResponseBody>

    @POST("api/v1/posts/{postId}/share")
    fun sharePost(@Header("Authorization") authorization: String, @Path("postId") postId: Long, @Body params: SharePostParams): Call<ResponseBody>

    @GET("api/v1/posts/{postId}/comments")
    fun getPostComments(@Header("Authorization") authorization: String, @Path("postId") postId: Long, @Query("page") page: Long?,
                        @Query("less_than_id") lessThanId: Long?, @Query("per_page") perPage: Int?): Call<List<CommentResponse>>

    @POST("api/v1/posts/{postId}/comments")
    fun createPostComment(@Header("Authorization") authorization: String, @Path("postId") postId: Long,
                          @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<CommentResponse>

    @DELETE("api/v1/comments/{commentId}")
    fun deleteComment(@Header("Authorization") authorization: String, @Path("commentId") commentId: Long): Call<ResponseBody>

    // activities, notifications

    @GET("api/v1/activities")
    fun getActivities(@Header("Authorization") authorization: String, @Query("page") page: Long?, @Query("less_than_id") lessThanId: Long?,
                      @Query("per_page") perPage: Int): Call<List<ActivityResponse>>

    @GET("api/v1/notifications")
    fun getNotifications(@Header("Authorization") authorization: String, @Query("page") page: Long?, @Query("less_than_id") lessThanId: Long?,
                         @Query("per_page") perPage: Int): Call<NotificationResponse>

    @GET("api/v1/notifications/latest")
    fun getLatestNotification(@Header("Authorization") authorization: String): Call<LatestNotificationResponse>

    @PUT("api/v1/notifications/read")
    fun modifyReadNotifications(@Header("Authorization") authorization: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>

    @GET("api/v1/notification_filter")
    fun getNotificationFilter(@Header("Authorization") authorization: String): Call<NotificationFilterResponse>

    @POST("api/v1/notification_filter")
    fun postNotificationFilter(@Header("Authorization") authorization: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<NotificationFilterResponse>

    // missing-pet boards

    @GET("api/v1/missings")
    fun getMissings(@Header("Authorization") authorization: String, @Query("latitude") latitude: Double, @Query("longitude") longitude: Double,
                    @Query("within") within: Int?): Call<List<MissingResponse>>

    @GET("api/v1/missings/{missingId}")
    fun getMissing(@Header("Authorization") authorization: String, @Path("missingId") missingId: Long): Call<MissingResponse>

    @GET("api/v1/pets/{petId}/missing")
    fun getPetMissing(@Header("Authorization") authorization: String, @Path("petId") petId: Long): Call<MissingResponse>

    @POST("api/v1/missings")
    fun createMissing(@Header("Authorization") authorization: String, @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<MissingResponse>

    @PUT("api/v1/missings/{missingId}")
    fun modifyMissing(@Header("Authorization") authorization: String, @Path("missingId") missingId: Long,
                      @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>

    @PUT("api/v1/missings/{missingId}/close")
    fun closeMissing(@Header("Authorization") authorization: String, @Path("missingId") missingId: Long): Call<ResponseBody>

    @GET("api/v1/missings/{missingId}/messages")
    fun getMissingMessages(@Header("Authorization") authorization: String, @Path("missingId") missingId: Long): Call<List<MissingMessageResponse>>

    @POST("api/v1/missings/{missingId}/messages")
    fun postMissingMessage(@Header("Authorization") token: String, @Path("missingId") missingId: Long,
                           @Body params: Map<String, @JvmSuppressWildcards Any?>): Call<MissingMessageResponse>

    // areas

    @GET("api/v1/areas")
    fun getAreas(@Header("Authorization") authorization: String, @Query("latitude") latitude: Double, @Query("longitude") longitude: Double,
                 @Query("within") within: Int?): Call<AreasResponse>
}
