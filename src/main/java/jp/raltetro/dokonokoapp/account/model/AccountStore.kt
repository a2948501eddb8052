/*
 * AccountStore keeps account state in two places: the terms-agreement flag in a private
 * SharedPreferences file, and the signed-in user, the visitor and the blocked-user list in Realm
 * under RealmConfig.userConfig. Every public property reads storage again on each access, so
 * nothing is cached in memory. Each Realm access opens its own instance and closes it through use.
 * User and visitor are each kept as at most one record, and writes run inside transactions.
 * account prefers the user over the visitor.
 */
package jp.raltetro.dokonokoapp.account.model

import android.content.Context
import android.content.SharedPreferences
import io.realm.Realm
import jp.raltetro.dokonokoapp.RaltetroApp
import jp.raltetro.dokonokoapp.api.model.response.UserResponse
import jp.raltetro.dokonokoapp.model.Block
import jp.raltetro.dokonokoapp.model.User
import jp.raltetro.dokonokoapp.model.cache.BlockingInfo
import jp.raltetro.dokonokoapp.model.cache.RealmConfig
import jp.raltetro.dokonokoapp.model.pref.RaltetroPref

object AccountStore : AccountRepository {

    private val pref = RaltetroApp.context.getSharedPreferences("account", Context.MODE_PRIVATE)


    /**
     * Applies the edits in f and saves them with commit, which blocks the calling thread and
     * returns whether the write succeeded.
     */
    private fun write(f: SharedPreferences.Editor.() -> SharedPreferences.Editor): Boolean {
        return pref.edit().f().commit()
    }

    /**
     * Each read of this getter opens a new Realm instance, so every helper below wraps it in use
     * to close it again.
     */
    private val store get() = Realm.getInstance(RealmConfig.userConfig)

    /**
     * f runs while the instance is still open, so it must copy out the fields it needs; the record
     * found here is not valid after use closes the instance.
     */
    private fun <R>readUserStore(f: (UserAccountStore?)->R): R {
        return store.use {
            val item = it.where(UserAccountStore::class.java).findFirst()
            f(item)
        }
    }

    // Updates the single stored record, creating it first when none exists
    private fun writeUserStore(f: (UserAccountStore)->Unit) {
        store.use {
            it.executeTransaction {r ->
                val q = it.where(UserAccountStore::class.java)
                val item = when(0L==q.count()) {
                    true-> r.createObject(UserAccountStore::class.java)
                    else-> q.findFirst()
                }
                f(item)
            }
        }
    }

    private fun deleteUserStore() {
        store.use {
            it.executeTransaction { r ->
                r.delete(UserAccountStore::class.java)
            }
        }
    }


    private fun <R>readVisitorStore(f: (VisitorAccountStore?)->R): R {
        return store.use {
            val item = it.where(VisitorAccountStore::class.java).findFirst()
            f(item)
        }
    }

    // Updates the single stored record, creating it first when none exists
    private fun writeVisitorStore(f: (VisitorAccountStore)->Unit) {
        store.use {
            it.executeTransaction { r ->
                val q = it.where(VisitorAccountStore::class.java)
                val item = when(0L==q.count()) {
                    true-> r.createObject(VisitorAccountStore::class.java)
                    else-> q.findFirst()
                }
                f(item)
            }
        }
    }

    private fun deleteVisitorStore() {
        store.use {
            it.executeTransaction { r ->
                r.delete(VisitorAccountStore::class.java)
            }
        }
    }


    private fun <R>readBlockingInfoStore(f: (List<BlockingInfoStore>?)->R): R {
        return store.use {
            // Results are ordered by id ascending, not by insertion order, and are handed to f
            // before the instance closes.
            val item = it.where(BlockingInfoStore::class.java).findAllSorted("id")
            f(item)
        }
    }

    // Creates count new records and lets f fill each one with its index
    private fun writeBlockingInfoStore(count: Int, f: (BlockingInfoStore, Int)->Unit) {
        store.use {
            it.executeTransaction { r->

                var i = 0
                // Records are only added here, so entries written earlier stay unless
                // clearBlockingUserList ran first; with count 0 nothing is created.
                while(count>i) {
                    val item = r.createObject(BlockingInfoStore::class.java)
                    f(item, i)
                    i++
                }
            }
        }
    }

    private fun deleteBlockingInfoStore() {
        store.use {
            it.executeTransaction { r ->
                r.delete(BlockingInfoStore::class.java)
            }
        }
    }


    /**
     * Reads false when the key has never been written.
     */
    override var isAgreedWithTerms: Boolean
        get() = pref.getBoolean("isAgreedWithTerms", false)
        set(value) {
            write {
                putBoolean("isAgreedWithTerms", value)
            }
        }

    /**
     * True only when a user record exists; a stored visitor alone does not count as signed in.
     */
    override val isSignIn: Boolean
        get() = null!=userAccount


    /**
     * When both records exist, the user wins, so publicToken then returns the user's token rather
     * than the visitor's.
     */
    override val account: AccountData?
        get() = userAccount ?: visitorAccount

    override val publicToken: String?
        get() = account?.token

    override val visitorAccount: VisitorAccountData?
        get() = loadVisitorFromStore()

    override val userAccount: UserAccountData?
        get() = loadUserAccountFromStore()

    override var messagingToken: String?
        get() = readUserStore { it?.messagingToken }
        set(value) {
            // Skipped when signed out, because writeUserStore would otherwise create a bare user
            // record just to hold this token.
            if(isSignIn) {
                writeUserStore {
                    it.messagingToken = value
                }
            }
        }

    /**
     * Each managed record is copied into a plain BlockingInfoStoreData while the instance is open;
     * a null result becomes an empty list.
     */
    override val blockingUserList: List<BlockingInfo>
        get() = readBlockingInfoStore { l->
            l?.map {
                BlockingInfoStoreData(it.id, it.userId, it.userName, it.userDescription)
            }
        } ?: listOf()


    override fun storeVisitorAccount(userId: Long, visitorId: String, token: String) {
        saveVisitorToStore(userId, visitorId, token)
    }

    override fun storeUserAccount(user: User, token: String) {
        saveUserAccountToStore(user, token)
    }

    override fun updateUserAccount(user: User) {
        // Keeps the token already stored; with no user record, userAccount is null and the !!
        // throws NullPointerException.
        saveUserAccountToStore(user, userAccount!!.token)
    }

    override fun clearVisitorAccount() {
        removeVisitorFromStore()
    }

    override fun clearUserAccount() {
        removeUserAccountFromStore()
    }

    override fun updateBlockingUserList(list: List<Block>) {
        writeBlockingInfoStore(list.size) { obj, idx->
            list[idx].apply {
                obj.id = id
                obj.userId = user.id
                obj.userName = user.name
                obj.userDescription = user.introduction
            }
        }
    }

    override fun clearBlockingUserList() {
        deleteBlockingInfoStore()
    }


    private data class BlockingInfoStoreData(
        override var id: Long,
        override var userId: Long,
        override var userName: String? = null,
        override var userDescription: String? = null
    ) : BlockingInfo


    /**
     * Yields null when there is no visitor record, via the labelled return out of the lambda.
     */
    private fun loadVisitorFromStore(): VisitorAccountData? = readVisitorStore {
        VisitorAccountData(
            userId = it?.userId ?: return@readVisitorStore null,
            visitorId = it.visitorId,
            token = it.token
        )
    }


    private fun saveVisitorToStore(userId: Long, visitorId: String, token: String) {
        writeVisitorStore {
            it.userId = userId
            it.visitorId = visitorId
            it.token = token
        }
    }


    private fun removeVisitorFromStore() {
        deleteVisitorStore()
    }


    private fun loadUserAccountFromStore(): UserAccountData?  = readUserStore {
        val store = it ?: return@readUserStore null
        // Only the stored fields are filled in; every field not kept in the record is passed as
        // null.
        UserAccountData(
            user = UserResponse(
                store.userId,
                store.name,
                store.mailAddress,
                store.introduction,
                store.avatarUrl,
                null,
                null,
                store.followingCount,
                store.place,
                null,
                null,
                null,
                null,
                null
            ),
            token = store.token
        )
    }


    private fun saveUserAccountToStore(user: User, publicToken: String) {
        writeUserStore {
            it.token = publicToken
            it.userId = user.id
            // A null name or email is stored as an empty string and a null followingCount as 0, so
            // reading back gives "" and 0 rather than null.
            it.name = user.name ?: ""
            it.mailAddress = user.email ?: ""
            it.followingCount = user.followingCount ?: 0L
            it.avatarUrl = user.avatarUrl
            it.place = user.place
            it.introduction = user.introduction
        }
        // Receives the raw email, which may be null, unlike the stored mailAddress.
        RaltetroPref.lastAccountEmail = user.email
    }


    private fun removeUserAccountFromStore() {
        deleteUserStore()
    }


}
