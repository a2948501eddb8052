package jp.raltetro.dokonokoapp.account.model

/**
 * アプリで使用されるアカウント情報
 */
interface AccountData {

    /**
     * トークン
     */
    val token: String
}
