package jp.raltetro.dokonokoapp.photo.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Parcelable wrapper for Media that copies its stored fields by reflection; write and read must
 * keep the same field order.
 */
class `Media$$Parcelable`(private val media: Media?) : Parcelable, ParcelWrapper<Media?> {
    override fun getParcel(): Media? = media

    override fun writeToParcel(dest: Parcel, flags: Int) = write(media, dest, flags, HashSet())

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<`Media$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel) = `Media$$Parcelable`(read(parcel, HashMap()))
            override fun newArray(size: Int): Array<`Media$$Parcelable`?> = arrayOfNulls(size)
        }

        /** The identity hash, then -1 for null or 1 followed by uri, mime and _id (-1, or 1 and the value). */
        @JvmStatic
        fun write(v: Media?, parcel: Parcel, flags: Int, seen: MutableSet<Int>) {
            val identity = System.identityHashCode(v)
            parcel.writeInt(identity)
            if (!seen.add(identity)) return
            if (v == null) {
                parcel.writeInt(-1)
                return
            }
            parcel.writeInt(1)
            parcel.writeString(InjectionUtil.getField(String::class.java, Media::class.java, v, "uri"))
            parcel.writeString(InjectionUtil.getField(String::class.java, Media::class.java, v, "mime"))
            val id = InjectionUtil.getField(Long::class.javaObjectType, Media::class.java, v, "_id")
            if (id == null) {
                parcel.writeInt(-1)
            } else {
                parcel.writeInt(1)
                parcel.writeLong(id)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, seen: MutableMap<Int, Any?>): Media? {
            val identity = parcel.readInt()
            if (seen.containsKey(identity)) {
                val o = seen[identity] as Media?
                if (o == null && identity != 0) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return o
            }
            if (parcel.readInt() == -1) {
                seen[identity] = null
                return null
            }
            val v = Media()
            seen[identity] = v
            InjectionUtil.setField(Media::class.java, v, "uri", parcel.readString())
            InjectionUtil.setField(Media::class.java, v, "mime", parcel.readString())
            InjectionUtil.setField(Media::class.java, v, "_id", if (parcel.readInt() == -1) null else parcel.readLong())
            return v
        }
    }
}
