package jp.raltetro.dokonokoapp.account.model

import jp.raltetro.dokonokoapp.model.User

/**
 * ユーザーアカウント情報
 */
data class UserAccountData(
    val user: User,
    override val token: String
) : AccountData
