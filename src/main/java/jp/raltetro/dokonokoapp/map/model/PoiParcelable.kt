/*
 * Wraps a Poi so it can travel in an Android Parcel, getting and setting its fields reflectively
 * through InjectionUtil. Writing and reading share one layout: an identity int, a null flag of -1
 * or 1, then address, name and location. A set of identities on write and a map on read let a
 * repeated instance be written only once and resolved back to the same object.
 */
package jp.raltetro.dokonokoapp.map.model

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Poi$$Parcelable`(private val poi: Poi?) : Parcelable, ParcelWrapper<Poi?> {
    override fun getParcel(): Poi? {
        return poi
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(poi, dest, flags, HashSet<Int>())
    }
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`Poi$$Parcelable`> = Creator()
        @JvmStatic
        fun write(v: Poi?, parcel: Parcel, parcelableFlags: Int, seen: MutableSet<Int>) {
            // The identity is written even for a repeat, so read can look it up before reading
            // anything else.
            val identity = System.identityHashCode(v)
            parcel.writeInt(identity)
            if (seen.contains(identity)) {
                return
            }
            seen.add(identity)
            // A null Poi still uses its identity slot, which is 0 since identityHashCode(null) is
            // 0.
            if (v == null) {
                parcel.writeInt(-1)
                return
            } else {
                parcel.writeInt(1)
            }
            parcel.writeString(
                    InjectionUtil.getField(
                            String::class.java,
                            Poi::class.java,
                            v,
                            "address"
                    )
            )
            parcel.writeString(
                    InjectionUtil.getField(
                            String::class.java,
                            Poi::class.java,
                            v,
                            "name"
                    )
            )
            parcel.writeParcelable(
                    InjectionUtil.getField(
                            LatLng::class.java,
                            Poi::class.java,
                            v,
                            "location"
                    ),
                    parcelableFlags
            )
        }
        @JvmStatic
        fun read(parcel: Parcel, seen: MutableMap<Int, Any?>): Poi? {
            val existingInstance = parcel.readInt()
            // A key mapped to null means either a null Poi, with identity 0, which is returned as
            // null, or an instance still under construction, which is reported as a loop.
            if (seen.containsKey(existingInstance)) {
                val o = seen[existingInstance] as Poi?
                if (o == null && existingInstance != 0) {
                    throw ParcelerRuntimeException(
                            "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."
                    )
                }
                return o
            }
            if (parcel.readInt() == -1) {
                seen[existingInstance] = null
                return null
            }
            // The null placeholder marks construction in progress until the new Poi replaces it.
            seen[existingInstance] = null
            val v = Poi()
            seen[existingInstance] = v
            // Fields must be read in exactly the order write emits them, or the values land in the
            // wrong fields.
            InjectionUtil.setField(Poi::class.java, v, "address", parcel.readString())
            InjectionUtil.setField(Poi::class.java, v, "name", parcel.readString())
            InjectionUtil.setField(Poi::class.java, v, "location", parcel.readParcelable<LatLng>(LatLng::class.java.classLoader))

            return v
        }
        internal class Creator : Parcelable.Creator<`Poi$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Poi$$Parcelable` {
                // Each parcel gets a fresh map, so identities from other parcels never match.
                return `Poi$$Parcelable`(read(parcel, HashMap<Int, Any?>()))
            }

            override fun newArray(size: Int): Array<`Poi$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }
    }
}
