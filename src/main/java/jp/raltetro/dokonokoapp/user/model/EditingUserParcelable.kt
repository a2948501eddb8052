/*
 * Wraps an EditingUser so it can pass through an Android Parcel under Parceler's ParcelWrapper
 * contract. writeToParcel and the CREATOR both delegate to the companion's write and read. read
 * must consume ints, strings, longs and doubles in exactly the order write emits them. Fields are
 * reached by their string names through InjectionUtil, so those names must match the EditingUser
 * properties. Each top-level call starts a fresh identity set or map, so a repeated instance
 * within one parcel is written once and read back as the same object.
 */
package jp.raltetro.dokonokoapp.user.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Parcelable wrapper for [EditingUser]
 */
class `EditingUser$$Parcelable`(private val editingUser: EditingUser?) : Parcelable, ParcelWrapper<EditingUser> {

    override fun getParcel(): EditingUser? {
        return editingUser
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A fresh identity set per call means back-references only span this one write.
        write(editingUser, dest, flags, HashSet<Int>())
    }

    class `Creator$$5` : Parcelable.Creator<`EditingUser$$Parcelable`> {
        override fun createFromParcel(source: Parcel): `EditingUser$$Parcelable` {
            // A fresh map for each parcel read, keyed by the identity ints that write emitted.
            val hashMap = HashMap<Int, Any?>()
            return `EditingUser$$Parcelable`(read(source, hashMap))
        }

        override fun newArray(size: Int): Array<`EditingUser$$Parcelable`?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = `Creator$$5`()

        fun write(editingUser: EditingUser?, parcel: Parcel, flags: Int, identitySet: MutableSet<Int>) {
            // System.identityHashCode(null) is 0, and read relies on this to tell a written null
            // apart from an instance loop.
            val identity = System.identityHashCode(editingUser)
            parcel.writeInt(identity)

            // An instance already written in this pass is reduced to just its identity int. read
            // resolves it from its map.
            if (identitySet.contains(identity)) {
                return
            }
            identitySet.add(identity)
            // The marker -1 means null. The marker 1 means a full record follows.
            if (editingUser == null) {
                parcel.writeInt(-1)
                return
            }
            parcel.writeInt(1)
            parcel.writeString(InjectionUtil.getField(String::class.java, EditingUser::class.java, editingUser, "accountId"))
            // Each boxed number gets its own -1/1 presence marker because Parcel has no nullable
            // double or long. Strings need no marker because writeString accepts null.
            if (InjectionUtil.getField(Double::class.javaObjectType, EditingUser::class.java, editingUser, "latitude") == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(1)
                parcel.writeDouble(InjectionUtil.getField(Double::class.javaObjectType, EditingUser::class.java, editingUser, "latitude"))
            }
            parcel.writeString(InjectionUtil.getField(String::class.java, EditingUser::class.java, editingUser, "name"))
            parcel.writeString(InjectionUtil.getField(String::class.java, EditingUser::class.java, editingUser, "language"))
            parcel.writeString(InjectionUtil.getField(String::class.java, EditingUser::class.java, editingUser, "place"))
            if (InjectionUtil.getField(Long::class.javaObjectType, EditingUser::class.java, editingUser, "userId") == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(1)
                parcel.writeLong(InjectionUtil.getField(Long::class.javaObjectType, EditingUser::class.java, editingUser, "userId"))
            }
            parcel.writeString(InjectionUtil.getField(String::class.java, EditingUser::class.java, editingUser, "introduction"))
            parcel.writeString(InjectionUtil.getField(String::class.java, EditingUser::class.java, editingUser, "email"))
            parcel.writeString(InjectionUtil.getField(String::class.java, EditingUser::class.java, editingUser, "avatarIconPath"))
            if (InjectionUtil.getField(Double::class.javaObjectType, EditingUser::class.java, editingUser, "longitude") == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(1)
                parcel.writeDouble(InjectionUtil.getField(Double::class.javaObjectType, EditingUser::class.java, editingUser, "longitude"))
            }
        }

        /**
         * Returns the instance for the next record, or null. Throws ParcelerRuntimeException when
         * an identity maps to a placeholder that is still unfinished.
         */
        fun read(parcel: Parcel, identityMap: MutableMap<Int, Any?>): EditingUser? {
            val identity = parcel.readInt()
            val editingUser: EditingUser?

            if (identityMap.containsKey(identity)) {
                editingUser = identityMap[identity] as EditingUser?
                if (editingUser == null && identity != 0)
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
            } else {
                if (parcel.readInt() == -1) {
                    editingUser = null
                    identityMap[identity] = null
                } else {
                    // The placeholder is stored before construction, so any nested reference to
                    // this identity during building is detected as a loop.
                    identityMap[identity] = null
                    editingUser = EditingUser()
                    identityMap[identity] = editingUser
                    // Reads follow write's field order exactly: accountId, latitude, name,
                    // language, place, userId, introduction, email, avatarIconPath, longitude.
                    InjectionUtil.setField(EditingUser::class.java, editingUser, "accountId", parcel.readString())
                    // A negative marker means the value was null and no double follows. Reading a
                    // double anyway would shift every later field out of line.
                    val `latitude$value` = parcel.readInt()
                    InjectionUtil.setField(EditingUser::class.java, editingUser, "latitude", if (`latitude$value` < 0) null else parcel.readDouble())
                    InjectionUtil.setField(EditingUser::class.java, editingUser, "name", parcel.readString())
                    InjectionUtil.setField(EditingUser::class.java, editingUser, "language", parcel.readString())
                    InjectionUtil.setField(EditingUser::class.java, editingUser, "place", parcel.readString())
                    val `userId$value` = parcel.readInt()
                    // The same marker scheme applies to userId, except that the value which
                    // follows a non-negative marker is read as a long.
                    InjectionUtil.setField(EditingUser::class.java, editingUser, "userId", if (`userId$value` < 0) null else parcel.readLong())
                    InjectionUtil.setField(EditingUser::class.java, editingUser, "introduction", parcel.readString())
                    InjectionUtil.setField(EditingUser::class.java, editingUser, "email", parcel.readString())
                    InjectionUtil.setField(EditingUser::class.java, editingUser, "avatarIconPath", parcel.readString())
                    val `longitude$value` = parcel.readInt()
                    InjectionUtil.setField(EditingUser::class.java, editingUser, "longitude", if (`longitude$value` < 0) null else parcel.readDouble())
                }
            }
            return editingUser
        }
    }
}
