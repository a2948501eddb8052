/*
 * Persists app settings as typed Kotlin properties over a single Preference store named
 * "raltetro", passing read and write lambdas to it on every get and set. Nullable values are
 * stored under sentinels (0 for the Long, an empty string for Strings) and turned back into null
 * when read. Lists go through string sets, and locations through one "latitude,longitude" string.
 * The two putTagHistory helpers read tagHistory first and write it back only when something is
 * new.
 */
package jp.raltetro.dokonokoapp.model.pref

import android.location.Location
import android.media.RingtoneManager
import jp.raltetro.dokonokoapp.module.preference.Preference

/**
 * Singleton holding every setting in the "raltetro" preference store; each property reads or
 * writes on each access rather than caching.
 */
object RaltetroPref {
    /**
     * Shared by every property below; the key strings passed to it are the on-disk names, so
     * renaming one loses the saved value.
     */
    val pref = Preference("raltetro")

    var lastAllPostsUpdate: Long?
        get() {
            // A stored 0 is how null is kept, so a genuine timestamp of 0 also reads back as null.
            val value = pref.read { getLong("lastAllPostsUpdate", 0) }
            return if (value == 0L) null else value
        }
        set(value) = pref.write { putLong("lastAllPostsUpdate", value ?: 0) }

    /**
     * Stored as a string set of decimal ids: order is lost and duplicates collapse, e.g. [5, 3, 5]
     * reads back as 3 and 5 in set order.
     */
    var detectedMissings: List<Long>
        get() = pref.read { getStringSet("detectedMissings", emptySet()) }.map { it.toLong() }
        set(value) = pref.write {
            // An empty list removes the key rather than storing an empty set; reading then falls
            // back to emptySet(), so both give an empty list.
            if (value.isNotEmpty()) putStringSet("detectedMissings", value.map { it.toString() }.toSet())
            else remove("detectedMissings")
        }

    var soundNotification: Boolean
        get() = pref.read { getBoolean("soundNotification", true) }
        set(value) = pref.write { putBoolean("soundNotification", value) }

    /**
     * Defaults to the system default notification sound URI as a string when nothing has been
     * chosen.
     */
    var ringtone: String
        get() = pref.read { getString("ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()) }
        set(value) = pref.write { putString("ringtone", value) }

    var passwordResetEmail: String?
        get() {
            val value = pref.read { getString("passwordResetEmail", "") }
            // An empty stored string is the null sentinel, so setting "" also reads back as null.
            return if (value == "") null else value
        }
        set(value) = pref.write { putString("passwordResetEmail", value ?: "") }

    var lastAccountEmail: String?
        get() {
            val value = pref.read { getString("lastAccountEmail", "") }
            return if (value == "") null else value
        }
        set(value) = pref.write { putString("lastAccountEmail", value ?: "") }

    var lastLanguage: String?
        get() {
            val value = pref.read { getString("lastLanguage", "") }
            return if (value == "") null else value
        }
        set(value) = pref.write { putString("lastLanguage", value ?: "") }

    /**
     * Sorted on each read, so callers always get alphabetical order regardless of insertion order.
     */
    var tagHistory: List<String>
        get() = pref.read { getStringSet("tagHistory", emptySet()) }.toList().sortedBy { it }
        set(value) = pref.write {
            // Blank tags are dropped and one leading "#" is stripped before deduplication, e.g.
            // ["#cat", "cat", ""] is saved as {"cat"}.
            putStringSet("tagHistory", value.filter { it != "" }.map { if (it.startsWith("#")) it.substring(1) else it }.toSet())
        }

    fun putTagHistory(tag: String) {
        val current = tagHistory
        // Compared against the stored, already stripped tags, so "#cat" is not found even after
        // "cat" is saved and always leads to a write.
        if (!current.contains(tag)) {
            tagHistory = current + listOf(tag)
        }
    }

    fun putTagHistory(tags: List<String>) {
        val current = tagHistory
        // current + tags may repeat entries, e.g. ["a"] + ["a", "b"], but the setter's toSet()
        // keeps each tag once.
        if (!current.containsAll(tags)) {
            tagHistory = current + tags
        }
    }

    var lastLocation: Location?
        get() {
            // Stored as "latitude,longitude", e.g. "35.6,139.7"; the first split part becomes
            // latitude and the last becomes longitude.
            val locations = pref.read { getString("lastLocation", "") }
            if (locations.isEmpty()) return null
            val locationHistory = locations.split(",")
            val l1 = locationHistory.firstOrNull()
            val l2 = locationHistory.lastOrNull()
            return if (l1 != null && l2 != null) {
                // Only latitude and longitude are restored; other Location fields keep their
                // defaults.
                Location("").apply {
                    latitude = l1.toDouble()
                    longitude = l2.toDouble()
                }
            } else null
        }
        set(value) = pref.write {
            // Null is saved as an empty string, which the getter turns back into null.
            putString("lastLocation", if (value != null) "" + value.latitude + "," + value.longitude else "")
        }

    /**
     * Same storage format and null handling as lastLocation, under a separate key.
     */
    var lastPostLocation: Location?
        get() {
            val lastPostLocation = pref.read { getString("lastPostLocation", "") }
            if (lastPostLocation.isEmpty()) return null
            val locationHistory = lastPostLocation.split(",")
            val l1 = locationHistory.firstOrNull()
            val l2 = locationHistory.lastOrNull()
            return if (l1 != null && l2 != null) {
                Location("").apply {
                    latitude = l1.toDouble()
                    longitude = l2.toDouble()
                }
            } else null
        }
        set(value) = pref.write {
            putString("lastPostLocation", if (value != null) "" + value.latitude + "," + value.longitude else "")
        }

    /**
     * Each permission flag defaults to false until set.
     */
    var hasRequestedStoragePermission: Boolean
        get() = pref.read { getBoolean("hasRequestedStoragePermission", false) }
        set(value) = pref.write { putBoolean("hasRequestedStoragePermission", value) }

    var hasRequestedLocationPermission: Boolean
        get() = pref.read { getBoolean("hasRequestedLocationPermission", false) }
        set(value) = pref.write { putBoolean("hasRequestedLocationPermission", value) }

    var hasRequestedCameraPermission: Boolean
        get() = pref.read { getBoolean("hasRequestedCameraPermission", false) }
        set(value) = pref.write { putBoolean("hasRequestedCameraPermission", value) }

    var hasRequestedMicPermission: Boolean
        get() = pref.read { getBoolean("hasRequestedMicPermission", false) }
        set(value) = pref.write { putBoolean("hasRequestedMicPermission", value) }

    /**
     * Every news filter flag defaults to false, so nothing is filtered until enabled.
     */
    var filterFavoriteNews: Boolean
        get() = pref.read { getBoolean("filterFavoriteNews", false) }
        set(value) = pref.write { putBoolean("filterFavoriteNews", value) }

    var filterCommentNews: Boolean
        get() = pref.read { getBoolean("filterCommentNews", false) }
        set(value) = pref.write { putBoolean("filterCommentNews", value) }

    var filterCommentReplyNews: Boolean
        get() = pref.read { getBoolean("filterCommentReplyNews", false) }
        set(value) = pref.write { putBoolean("filterCommentReplyNews", value) }

    var filterFollowNews: Boolean
        get() = pref.read { getBoolean("filterFollowNews", false) }
        set(value) = pref.write { putBoolean("filterFollowNews", value) }

    var filterOtherNews: Boolean
        get() = pref.read { getBoolean("filterOtherNews", false) }
        set(value) = pref.write { putBoolean("filterOtherNews", value) }

}
