/*
 * Writes an EditingBook into an Android Parcel and rebuilds it, in the layout Parceler uses. write
 * puts an identity int, then a presence marker, then every field in a fixed order, reading values
 * through InjectionUtil.getField. read consumes the same sequence and sets the fields on a new
 * instance with InjectionUtil.setField. An identity set when writing and an identity map when
 * reading stand for an object already handled in the same pass. writeToParcel and CREATOR are the
 * Parcelable entry points and each starts with an empty set or map. The field order in write and
 * read must match exactly, and a new EditingBook field must go in at the same position in both.
 */
package jp.raltetro.dokonokoapp.book.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

// Parceler finds this wrapper by the name "<class>$$Parcelable".
open class `EditingBook$$Parcelable`(private val editingBook: EditingBook?) : Parcelable, ParcelWrapper<EditingBook> {

    /**
     * Returns the wrapped instance, which is null when a null EditingBook was wrapped or read.
     */
    override fun getParcel(): EditingBook? {
        return editingBook
    }

    companion object {
        @JvmStatic
        fun write(editingBook: EditingBook?, parcel: Parcel, flags: Int, identitySet: MutableSet<Int>) {
            // System.identityHashCode returns 0 for null, so a null object is written with
            // identity 0.
            val identity = System.identityHashCode(editingBook)
            parcel.writeInt(identity)
            // An identity already in the set gets only its int, and read must find it in its map.
            // writeToParcel passes an empty set, so a top-level write always writes the full
            // record.
            if (!identitySet.contains(identity)) {
                identitySet.add(identity)
                if (editingBook == null) {
                    // -1 marks a null object. read checks this marker only for identities it has
                    // not seen before.
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    // writeString accepts null, so null string fields need no marker.
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "collarFeature"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "gender"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "iconImagePath"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "charaImagePath"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "profile"))
                    // Nullable numbers are preceded by a marker: -1 for null, 1 for a value
                    if (InjectionUtil.getField(Double::class.javaObjectType, EditingBook::class.java, editingBook, "length") == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeDouble(InjectionUtil.getField(Double::class.javaObjectType, EditingBook::class.java, editingBook, "length")!!)
                    }
                    if (InjectionUtil.getField(Double::class.javaObjectType, EditingBook::class.java, editingBook, "weight") == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeDouble(InjectionUtil.getField(Double::class.javaObjectType, EditingBook::class.java, editingBook, "weight")!!)
                    }
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "sideImagePath"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "microchip"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "type"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "classification"))
                    // Date is Serializable, and writeSerializable also accepts null, so birthDate
                    // needs no marker.
                    parcel.writeSerializable(InjectionUtil.getField(Date::class.java, EditingBook::class.java, editingBook, "birthDate"))
                    if (InjectionUtil.getField(Long::class.javaObjectType, EditingBook::class.java, editingBook, "bookId") == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeLong(InjectionUtil.getField(Long::class.javaObjectType, EditingBook::class.java, editingBook, "bookId")!!)
                    }
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "license"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "feature"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "coverImagePath"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "sizeImagePath"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "name"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "state"))
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingBook::class.java, editingBook, "memorialComment"))
                }
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityMap: MutableMap<Int, Any?>): EditingBook? {
            val identity = parcel.readInt()
            // A cached identity returns the stored object. A null entry under a non-zero identity
            // can only be the placeholder from the line below that has not been replaced yet, so
            // the parcel refers back to an object still being built, and reading stops with an
            // exception.
            if (identityMap.containsKey(identity)) {
                val cached = identityMap[identity] as EditingBook?
                if (cached == null && identity != 0) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return cached
            } else if (parcel.readInt() == -1) {
                identityMap.put(identity, null)
                return null
            } else {
                // Records a null placeholder before the instance exists, so the check above can
                // detect a loop. The next lines replace it with the real object.
                identityMap.put(identity, null)
                val editingBook = EditingBook()
                identityMap.put(identity, editingBook)
                InjectionUtil.setField(EditingBook::class.java, editingBook, "collarFeature", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "gender", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "iconImagePath", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "charaImagePath", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "profile", parcel.readString())
                // Any negative marker means null, and anything else is followed by the value.
                // Example: a length of 12.5 is written as 1 then 12.5, so read sees 1, then
                // readDouble gives 12.5.
                val length: Double? = if (parcel.readInt() < 0) null else parcel.readDouble()
                InjectionUtil.setField(EditingBook::class.java, editingBook, "length", length)
                val weight: Double? = if (parcel.readInt() < 0) null else parcel.readDouble()
                InjectionUtil.setField(EditingBook::class.java, editingBook, "weight", weight)
                InjectionUtil.setField(EditingBook::class.java, editingBook, "sideImagePath", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "microchip", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "type", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "classification", parcel.readString())
                // The cast accepts null, since write may have stored a null Date.
                InjectionUtil.setField(EditingBook::class.java, editingBook, "birthDate", parcel.readSerializable() as Date?)
                val bookId: Long? = if (parcel.readInt() < 0) null else parcel.readLong()
                InjectionUtil.setField(EditingBook::class.java, editingBook, "bookId", bookId)
                InjectionUtil.setField(EditingBook::class.java, editingBook, "license", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "feature", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "coverImagePath", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "sizeImagePath", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "name", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "state", parcel.readString())
                InjectionUtil.setField(EditingBook::class.java, editingBook, "memorialComment", parcel.readString())
                return editingBook
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<`EditingBook$$Parcelable`> = object : Parcelable.Creator<`EditingBook$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `EditingBook$$Parcelable` {
                // Each top-level read starts with an empty map, so identities are matched only
                // within one parcel.
                return `EditingBook$$Parcelable`(read(parcel, HashMap()))
            }

            override fun newArray(size: Int): Array<`EditingBook$$Parcelable`?> {
                return arrayOfNulls<`EditingBook$$Parcelable`>(size)
            }
        }
    }

    override fun describeContents(): Int {
        // 0 means the parcel contains no file descriptors.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the wrapped object, which may be null, with an empty identity set.
        write(this.editingBook, parcel, flags, HashSet())
    }
}
