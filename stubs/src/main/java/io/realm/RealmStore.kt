// Part of the Realm stand-in (see Realm.kt): the objects and schema of one configuration name.
package io.realm

import io.realm.annotations.PrimaryKey

internal class RealmStore(private var schemaVersion: Long) {
    private val objects = LinkedHashMap<Class<*>, MutableList<RealmObject>>()
    val schema = RealmSchema()

    /**
     * Runs the configuration's migration when its schema version moves past the stored one. Without
     * a migration, deleteRealmIfMigrationNeeded empties the store; otherwise opening fails.
     */
    @Synchronized
    fun open(configuration: RealmConfiguration) {
        val key = configuration.encryptionKey
        require(key == null || key.size == 64) { "The provided key must be 64 bytes." }
        if (configuration.schemaVersion == schemaVersion) return
        require(configuration.schemaVersion > schemaVersion) {
            "Provided schema version ${configuration.schemaVersion} is less than last set version $schemaVersion."
        }
        val migration = configuration.migration
        when {
            // The migration sees only the schema, not the stored objects, which a Realm
            // DynamicRealm lets it read and change.
            migration != null -> migration.migrate(DynamicRealm(schema), schemaVersion, configuration.schemaVersion)
            configuration.deleteRealmIfMigrationNeeded -> objects.clear()
            else -> throw IllegalStateException("Migration is required for ${configuration.name}")
        }
        schemaVersion = configuration.schemaVersion
    }

    @Synchronized
    fun <E : RealmObject> objects(clazz: Class<E>): List<E> {
        schema.register(clazz.simpleName)
        @Suppress("UNCHECKED_CAST")
        return (objects[clazz] ?: emptyList<E>()).toList() as List<E>
    }

    @Synchronized
    fun add(item: RealmObject) {
        schema.register(item.javaClass.simpleName)
        objects.getOrPut(item.javaClass) { ArrayList() }.add(item)
        item.store = this
    }

    @Synchronized
    fun remove(item: RealmObject) {
        objects[item.javaClass]?.remove(item)
        item.store = null
    }

    @Synchronized
    fun removeAll(clazz: Class<*>) {
        objects.remove(clazz)?.forEach { it.store = null }
    }

    @Synchronized
    fun snapshot(): Map<Class<*>, List<RealmObject>> = objects.mapValues { it.value.toList() }

    @Synchronized
    fun restore(snapshot: Map<Class<*>, List<RealmObject>>) {
        objects.clear()
        snapshot.forEach { (clazz, items) -> objects[clazz] = items.toMutableList() }
    }

    /** A primary key keeps one object per key: the one written last. */
    @Synchronized
    fun keepOnePerPrimaryKey() {
        for ((clazz, items) in objects) {
            val key = fieldsOf(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) } ?: continue
            // Where two objects share a key, the one written last stays and the other silently
            // leaves the store, whereas Realm rejects a duplicate primary key with an exception.
            val last = items.associateBy { key.get(it) }.values.toSet()
            items.filterNot { it in last }.forEach { it.store = null }
            items.retainAll(last)
        }
    }
}

internal fun fieldsOf(clazz: Class<*>): List<java.lang.reflect.Field> =
    generateSequence(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .onEach { it.isAccessible = true }
        .toList()
