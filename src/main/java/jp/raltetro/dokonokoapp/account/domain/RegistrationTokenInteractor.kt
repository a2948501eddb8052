package jp.raltetro.dokonokoapp.account.domain

import jp.raltetro.dokonokoapp.api.domain.PublicTokenLoader
import jp.raltetro.dokonokoapp.api.model.request.PostRegistrationTokenRequest
import jp.raltetro.dokonokoapp.model.RaltetroError
import jp.raltetro.dokonokoapp.module.net.HttpClient

/**
 * 端末登録トークン送信インタラクター
 */
internal object RegistrationTokenInteractor {

    /**
     * 端末登録トークンを送信する
     */
    fun sendRegistrationToken(registrationToken: String,
                              onSuccess: () -> Unit,
                              onFailure: (error: RaltetroError) -> Unit) {

        // 公開トークンを取得
        PublicTokenLoader.loadToken({ account ->

            // 端末登録トークン送信リクエストを生成
            val request = PostRegistrationTokenRequest(account.token, registrationToken)

            // 送信
            HttpClient.send(request, onSuccess = { onSuccess() }, onFailure = { onFailure(RaltetroError(it.statusCode)) })
        })
    }

}
