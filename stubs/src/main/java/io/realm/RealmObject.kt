// Part of the Realm stand-in (see Realm.kt): the base class of stored objects.
package io.realm

abstract class RealmObject {
    @Transient
    internal var store: RealmStore? = null

    fun deleteFromRealm() {
        val owner = checkNotNull(store) { "This object is not stored in a Realm." }
        owner.remove(this)
    }
}
