package jp.raltetro.dokonokoapp.account.model

/**
 * ビジターアカウント情報
 */
data class VisitorAccountData(
    val userId: Long,
    val visitorId: String,
    override val token: String
) : AccountData
