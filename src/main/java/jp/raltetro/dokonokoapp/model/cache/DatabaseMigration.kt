/*
 * Upgrades stored Realm schemas step by step up to version 3. migrate walks a local counter up
 * from the old version, and each block applies one change and then increments the counter. That
 * lets the following block run in the same call, so a realm at version 0 gets all three steps in
 * order.
 */
package jp.raltetro.dokonokoapp.model.cache

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

class DatabaseMigration : RealmMigration {
    //realm config
    companion object {
        /**
         * Every configuration in RealmConfig passes this value, so raising it needs a matching
         * block in migrate.
         */
        val SCHEMA_VERSION: Long = 3
    }

    override fun migrate(dynamicRealm: DynamicRealm, old: Long, newVersion: Long) {
        var ver = old
        
        // v0→v1 SearchHistoryテーブル追加
        if(ver == 0L) {
            val schema = dynamicRealm.schema
            schema.create("SearchHistory")
                    .addField("word", String::class.java, FieldAttribute.REQUIRED)
                    .addField("timestamp", Long::class.java, FieldAttribute.REQUIRED)
            ver++
        }

        //v1→v2 UserAccountStoreに項目[mailAddress]を追加
        if(ver == 1L) {
            // Expects the UserAccountStore class to exist already in the schema being migrated.
            val schema = dynamicRealm.schema.get("UserAccountStore")
            schema.addField("mailAddress", String::class.java)
            ver++
        }

        //v2→v3 BlockingInfoStoreテーブルを作成
        if(ver == 2L) {
            val schema = dynamicRealm.schema
            schema.create("BlockingInfoStore")
                    .addField("id", Long::class.java, FieldAttribute.REQUIRED)
                    .addField("userId", Long::class.java, FieldAttribute.REQUIRED)
                    .addField("userName", String::class.java)
                    .addField("userDescription", String::class.java)
            ver++
        }
    }
}
