// Part of the Realm stand-in (see Realm.kt): the objects a query found.
package io.realm

class RealmResults<E : RealmObject> constructor(private val items: List<E>) : AbstractList<E>() {
    override val size: Int get() = items.size
    override fun get(index: Int): E = items[index]
}
