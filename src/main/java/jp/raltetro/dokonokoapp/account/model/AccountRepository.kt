package jp.raltetro.dokonokoapp.account.model

import jp.raltetro.dokonokoapp.model.Block
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.cache.BlockingInfo

/**
 * Holds two kinds of account, user and visitor, each carrying its own token through AccountData.
 * account, userAccount, visitorAccount and publicToken are all nullable, so callers must handle
 * the case where nothing is stored. The blocking list and messaging token are kept here too.
 */
interface AccountRepository {

    /**
     * アカウント情報を取得する
     */
    val account: AccountData?

    /**
     * 利用規約に同意済みかどうか
     */
    var isAgreedWithTerms: Boolean

    /**
     * ログイン済みかどうか
     */
    val isSignIn: Boolean

    /**
     * ユーザーアカウント情報を取得する
     */
    val userAccount: UserAccountData?

    /**
     * 指定したユーザーアカウント情報を保存する
     * @param user [User]
     * @param token トークン
     */
    fun storeUserAccount(user: User, token: String)

    /**
     * ユーザーアカウント情報を更新する
     * @param user [User]
     */
    fun updateUserAccount(user: User)

    /**
     * ユーザーアカウント情報をクリアする
     */
    fun clearUserAccount()

    /**
     * ビジターアカウント情報を取得する
     */
    val visitorAccount: VisitorAccountData?

    /**
     * 指定したビジターアカウント情報を保存する
     * @param userId ユーザーID
     * @param visitorId ビジターID
     * @param token トークン
     */
    fun storeVisitorAccount(userId: Long, visitorId: String, token: String)

    /**
     * ビジターアカウント情報をクリアする
     */
    fun clearVisitorAccount()

    /**
     * 公開トークンを取得する
     */
    val publicToken: String?

    /**
     * ブロックしているユーザーのリストを取得する
     */
    val blockingUserList: List<BlockingInfo>

    /**
     * ブロックしているユーザーのリストを更新する
     * @param list 更新したい値を持っているリスト
     */
    fun updateBlockingUserList(list: List<Block>)

    /**
     * ブロックしているユーザーのリストをクリアする
     */
    fun clearBlockingUserList()

    /**
     * メッセージング用のトークン
     */
    var messagingToken: String?
}
