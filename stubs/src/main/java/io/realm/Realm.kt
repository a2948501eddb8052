// Stand-in for Realm Java 1.x (io.realm), which no registry serves and whose native library does
// not load on a desktop JVM: an in-memory object store with the members this app calls. Objects
// written in a transaction stay in the store of their configuration's name for the life of the
// process, and later Realm.getInstance calls with that name find them again.
package io.realm

import java.io.Closeable

class Realm private constructor(private val store: RealmStore) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    private var closed = false
    private var inTransaction = false

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(clazz, store.objects(clazz))
    }

    fun executeTransaction(transaction: Transaction) {
        checkOpen()
        synchronized(store) {
            val before = store.snapshot()
            inTransaction = true
            try {
                transaction.execute(this)
                store.keepOnePerPrimaryKey()
            } catch (e: Throwable) {
                store.restore(before)
                throw e
            } finally {
                inTransaction = false
            }
        }
    }

    fun <E : RealmObject> createObject(clazz: Class<E>): E {
        checkWritable()
        val constructor = clazz.getDeclaredConstructor().apply { isAccessible = true }
        return constructor.newInstance().also { store.add(it) }
    }

    fun delete(clazz: Class<out RealmObject>) {
        checkWritable()
        store.removeAll(clazz)
    }

    override fun close() {
        closed = true
    }

    private fun checkOpen() = check(!closed) { "This Realm instance has already been closed." }

    private fun checkWritable() {
        checkOpen()
        check(inTransaction) { "Changing Realm data can only be done from inside a transaction." }
    }

    companion object {
        private val stores = HashMap<String, RealmStore>()

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm = synchronized(stores) {
            val store = stores.getOrPut(configuration.name) { RealmStore(configuration.schemaVersion) }
            store.open(configuration)
            Realm(store)
        }
    }
}
