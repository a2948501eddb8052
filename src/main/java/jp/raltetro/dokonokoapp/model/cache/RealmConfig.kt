/*
 * Holds the Realm configurations for three database files, all sharing one schema version and one
 * DatabaseMigration instance.
 */
package jp.raltetro.dokonokoapp.model.cache

import io.realm.RealmConfiguration
import jp.raltetro.dokonokoapp.RaltetroApp

object RealmConfig {
    private val migration = DatabaseMigration()
    /**
     * When the schema version changes, the cache file is deleted and recreated instead of
     * migrated.
     */
    val cacheConfig = RealmConfiguration.Builder(RaltetroApp.context)
            .name("cache.realm")
            .schemaVersion(DatabaseMigration.SCHEMA_VERSION)
            .deleteRealmIfMigrationNeeded()
            .build()
    /**
     * Built on first access rather than when the object is initialized.
     */
    val searchHistoryConfig: RealmConfiguration by lazy {
        RealmConfiguration.Builder(RaltetroApp.context)
                .name("search.realm")
                .schemaVersion(DatabaseMigration.SCHEMA_VERSION)
                .migration(migration)
                .build()
    }

    val userConfig = RealmConfiguration.Builder(RaltetroApp.context)
            .name("user.realm")
            .encryptionKey(RaltetroApp.const.getChar(1).toByteArray())
            .schemaVersion(DatabaseMigration.SCHEMA_VERSION)
            .migration(migration)
            .build()
}
