// Part of the Realm stand-in (see Realm.kt): a store's name, schema version and migration.
package io.realm

import android.content.Context

class RealmConfiguration private constructor(
    val name: String,
    val schemaVersion: Long,
    val migration: RealmMigration?,
    val encryptionKey: ByteArray?,
    val deleteRealmIfMigrationNeeded: Boolean
) {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null
        private var encryptionKey: ByteArray? = null
        private var deleteRealmIfMigrationNeeded = false

        fun name(name: String) = apply { this.name = name }
        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        /**
         * Unlike Realm's builder, this one accepts a key of any length; the 64-byte check runs
         * only when the store opens.
         */
        fun encryptionKey(key: ByteArray) = apply { this.encryptionKey = key }
        fun deleteRealmIfMigrationNeeded() = apply { this.deleteRealmIfMigrationNeeded = true }
        fun build() = RealmConfiguration(name, schemaVersion, migration, encryptionKey, deleteRealmIfMigrationNeeded)
    }
}
