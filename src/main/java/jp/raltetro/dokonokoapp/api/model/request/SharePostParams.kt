/*
 * Holds the optional Facebook and Twitter sharing settings that SharePostRequest passes on as its
 * params. A null member carries no settings for that network.
 */
package jp.raltetro.dokonokoapp.api.model.request

class SharePostParams (
        val facebook: ShareFacebookParams?,
        val twitter: ShareTwitterParams?
){
    class ShareFacebookParams(
            val token: String,
            val privacy: String?,
            val description: String?
    )

    class ShareTwitterParams(
            val token: String,
            val secret: String,
            val description: String?,
            val device: String = "android"
    )
}
