package jp.raltetro.dokonokoapp.account.model

import io.realm.RealmObject
import jp.raltetro.dokonokoapp.model.cache.BlockingInfo

/**
 * ブロックしているユーザーを保持する
 *
 * @constructor 引数付きで作成
 */
open class BlockingInfoStore(
    override var id: Long = 0,
    override var userId: Long = 0,
    override var userName: String? = null,
    override var userDescription: String? = null
): RealmObject(), BlockingInfo
