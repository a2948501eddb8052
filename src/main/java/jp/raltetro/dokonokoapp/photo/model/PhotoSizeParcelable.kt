/*
 * Wraps a PhotoSize so it can travel in an Android Parcel, reading and writing width and height
 * through Parceler's reflective field access. writeToParcel and CREATOR hand off to the static
 * write and read. These share a set or map keyed by identity hash, so an instance already written
 * is sent as its hash alone. read must take ints in the same order that write produced them.
 */
package jp.raltetro.dokonokoapp.photo.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `PhotoSize$$Parcelable`(private val photoSize: PhotoSize?) : Parcelable, ParcelWrapper<PhotoSize> {

    override fun writeToParcel(out: Parcel, flags: Int) {
        write(this.photoSize, out, flags, HashSet())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getParcel(): PhotoSize? {
        return photoSize
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<`PhotoSize$$Parcelable`> {

            override fun createFromParcel(parcel: Parcel): `PhotoSize$$Parcelable` {
                return `PhotoSize$$Parcelable`(read(parcel, HashMap()))
            }

            override fun newArray(size: Int): Array<`PhotoSize$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(photoSize: PhotoSize?, out: Parcel, flags: Int, identityBag: MutableSet<Int>) {
            // The identity hash is written first for every value, null included. A repeated
            // identity writes nothing more, so the reader must already hold that instance in its
            // map.
            val identity = System.identityHashCode(photoSize)
            out.writeInt(identity)
            if (!identityBag.contains(identity)) {
                identityBag.add(identity)
                if (photoSize == null) {
                    // -1 marks null, while 1 marks an instance followed by width and then height.
                    out.writeInt(-1)
                } else {
                    out.writeInt(1)
                    out.writeInt((InjectionUtil.getField(Int::class.javaPrimitiveType, PhotoSize::class.java, photoSize, "width") as Int))
                    out.writeInt((InjectionUtil.getField(Int::class.javaPrimitiveType, PhotoSize::class.java, photoSize, "height") as Int))
                }
            }

        }

        @JvmStatic
        fun read(parcel: Parcel, identityMap: MutableMap<Int, Any?>): PhotoSize? {
            val photoSize: PhotoSize?
            val identity = parcel.readInt()
            if (identityMap.containsKey(identity)) {
                photoSize = identityMap[identity] as PhotoSize?
                if (photoSize == null && identity != 0) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
            } else {
                val `object` = parcel.readInt()
                if (`object` == -1) {
                    photoSize = null
                    identityMap[identity] = null
                } else {
                    // A null placeholder is stored before construction, so a nested reference back
                    // to this identity during building is caught as a loop.
                    identityMap[identity] = null
                    photoSize = PhotoSize()
                    identityMap[identity] = photoSize
                    InjectionUtil.setField(PhotoSize::class.java, photoSize, "width", parcel.readInt())
                    InjectionUtil.setField(PhotoSize::class.java, photoSize, "height", parcel.readInt())
                }
            }

            return photoSize
        }
    }
}
