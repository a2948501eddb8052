/*
 * Checks that DatabaseMigration carries a store written at schema version 0 to SCHEMA_VERSION
 * without losing rows. The same file is opened first with a version-0 configuration, then with the
 * current one and the migration.
 */
package jp.raltetro.dokonokoapp.model.cache

import io.realm.Realm
import io.realm.RealmConfiguration
import jp.raltetro.dokonokoapp.account.model.UserAccountStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import jp.raltetro.dokonokoapp.HostRunner
import org.robolectric.RuntimeEnvironment

@RunWith(HostRunner::class)
class DatabaseMigrationTest {
    @Test
    fun aVersionZeroStoreMigratesToTheCurrentSchemaAndKeepsItsData() {
        val context = RuntimeEnvironment.getApplication()
        val old = RealmConfiguration.Builder(context).name("migration-test.realm").schemaVersion(0).build()
        // use closes the old instance before the file is opened again under the new configuration.
        Realm.getInstance(old).use { realm ->
            realm.executeTransaction { it.createObject(UserAccountStore::class.java).userId = 5 }
        }

        // Same file name as above, so this opens the version-0 store and runs the migration on it.
        val current = RealmConfiguration.Builder(context).name("migration-test.realm")
            .schemaVersion(DatabaseMigration.SCHEMA_VERSION).migration(DatabaseMigration()).build()

        Realm.getInstance(current).use { realm ->
            assertEquals(5L, realm.where(UserAccountStore::class.java).findFirst()!!.userId)
        }
    }
}
