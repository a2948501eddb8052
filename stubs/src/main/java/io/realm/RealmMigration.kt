// Part of the Realm stand-in (see Realm.kt): migrations, the schema they change, sort orders.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm internal constructor(val schema: RealmSchema)

class RealmObjectSchema(val className: String) {
    private val fields = LinkedHashMap<String, Set<FieldAttribute>>()

    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute): RealmObjectSchema {
        require(fieldName !in fields) { "Field already exists in '$className': $fieldName" }
        fields[fieldName] = attributes.toSet()
        return this
    }
}

enum class FieldAttribute { REQUIRED }

enum class Sort { ASCENDING, DESCENDING }
