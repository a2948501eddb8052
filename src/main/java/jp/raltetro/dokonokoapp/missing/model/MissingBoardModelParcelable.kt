/*
 * Carries a MissingBoardModel across Android Parcels by writing and reading each field by name
 * through Parceler's InjectionUtil. writeToParcel and Creator.createFromParcel start the static
 * write and read with an empty identity set or map, and read must consume values in exactly the
 * order write produced them. Each record begins with the instance's identity hash, so an instance
 * already written in the same pass is emitted as that id alone and read back as the same object.
 * Nullable numbers and the Boolean get an int presence marker before their value, while strings
 * and dates rely on the parcel's own null handling.
 */
package jp.raltetro.dokonokoapp.missing.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * [org.parceler.Parcel]が付与されたクラス 'MissingBoardModel' のラッパ.
 */
class `MissingBoardModel$$Parcelable`(
    private var missingBoardModel: MissingBoardModel?
) : Parcelable, ParcelWrapper<MissingBoardModel> {

    /**
     * Starts a fresh identity set per call, so repeat detection only spans this one write.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(missingBoardModel, parcel, flags, HashSet())
    }

    /**
     * No file descriptors or other special objects are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns the wrapped model, which is null when a null model was wrapped or read back.
     */
    override fun getParcel(): MissingBoardModel? {
        return this.missingBoardModel
    }

    /**
     * write and read take the identity set or map as parameters, so a caller can share one across
     * several models written into the same parcel.
     */
    companion object {

        /**
         * 作成の補助クラス.
         */
        @JvmField
        val CREATOR = Creator()

        /**
         * Layout: identity int, then for a first-seen identity a presence int (-1 for null, 1
         * otherwise) and every field in the fixed order below; an identity already in identitySet
         * writes nothing after the id. identitySet is mutated here.
         */
        @JvmStatic
        fun write(
            missingBoardModel: MissingBoardModel?,
            parcel: Parcel,
            flags: Int,
            identitySet: MutableSet<Int>
        ) {
            // For a null model this is 0, the identity hash Java gives null, which read relies on
            // to tell a recorded null from an instance loop.
            val identity = System.identityHashCode(missingBoardModel)
            parcel.writeInt(identity)
            // The id is added before any field is written, so a later reference to the same
            // instance in this pass is emitted as the id only.
            if (!identitySet.contains(identity)) {
                identitySet.add(identity)
                if (missingBoardModel == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    // writeString accepts null itself, so string fields need no marker; field
                    // names are plain strings that must match MissingBoardModel's properties here
                    // and in read.
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel,
                            "charaImageUrl"
                        )
                    )
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel,
                            "collarFeature"
                        )
                    )
                    // The boxed Long class is requested because the property is nullable and may
                    // come back as null.
                    val missingId = InjectionUtil.getField(
                        Long::class.javaObjectType, MissingBoardModel::class.java,
                        missingBoardModel,
                        "missingId"
                    )
                    // Example: missingId 42 writes 1 then 42L; null writes only -1, so read must
                    // check the marker before reading a long.
                    if (missingId == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeLong(missingId)
                    }
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "sideImageUrl"
                        )
                    )
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "gender"
                        )
                    )
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "correspondence"
                        )
                    )
                    // Dates go through Java serialization, which encodes null as well as a value
                    // without a separate marker.
                    parcel.writeSerializable(
                        InjectionUtil.getField(
                            Date::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "missingDate"
                        )
                    )
                    // Latitude, length, weight and longitude all follow the same pattern: -1 alone
                    // for null, or 1 followed by the double.
                    val latitude = InjectionUtil.getField(
                        Double::class.javaObjectType, MissingBoardModel::class.java,
                        missingBoardModel,
                        "latitude"
                    )
                    if (latitude == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeDouble(latitude)
                    }
                    val length = InjectionUtil.getField(
                        Double::class.javaObjectType, MissingBoardModel::class.java,
                        missingBoardModel,
                        "length"
                    )
                    if (length == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeDouble(length)
                    }
                    val weight = InjectionUtil.getField(
                        Double::class.javaObjectType, MissingBoardModel::class.java,
                        missingBoardModel,
                        "weight"
                    )
                    if (weight == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeDouble(weight)
                    }
                    // Encoded as up to two ints: marker 1 then 1 for true or 0 for false; null
                    // writes just -1.
                    val hasMicrochip = InjectionUtil.getField(
                        Boolean::class.javaObjectType,
                        MissingBoardModel::class.java, missingBoardModel,
                        "hasMicrochip"
                    )
                    if (hasMicrochip == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeInt(if (hasMicrochip) 1 else 0)
                    }
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "classification"
                        )
                    )
                    // userId and bookId use the same -1 or 1-then-long scheme as missingId.
                    val userId = InjectionUtil.getField(
                        Long::class.javaObjectType, MissingBoardModel::class.java,
                        missingBoardModel,
                        "userId"
                    )
                    if (userId == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeLong(userId)
                    }
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel,
                            "sizeImageUrl"
                        )
                    )
                    parcel.writeSerializable(
                        InjectionUtil.getField(
                            Date::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "birthDate"
                        )
                    )
                    val bookId = InjectionUtil.getField(
                        Long::class.javaObjectType, MissingBoardModel::class.java,
                        missingBoardModel,
                        "bookId"
                    )
                    if (bookId == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeLong(bookId)
                    }
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "feature"
                        )
                    )
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "contact"
                        )
                    )
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "name"
                        )
                    )
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "iconUrl"
                        )
                    )
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "place"
                        )
                    )
                    parcel.writeString(
                        InjectionUtil.getField<String>(
                            String::class.java, MissingBoardModel::class.java,
                            missingBoardModel, "situation"
                        )
                    )
                    // Longitude is the last value written; both branches end the method right
                    // after it.
                    val longitude = InjectionUtil.getField(
                        Double::class.javaObjectType, MissingBoardModel::class.java,
                        missingBoardModel,
                        "longitude"
                    )
                    if (longitude == null) {
                        parcel.writeInt(-1)
                        return
                    } else {
                        parcel.writeInt(1)
                        parcel.writeDouble(longitude)
                        return
                    }
                }
            }
        }

        /**
         * Mirrors write: reads the identity and returns the stored object for an id seen earlier
         * in this pass, otherwise reads the presence int and then every field in write's order,
         * filling a new instance by reflection. identityMap ends up mapping each id to the object
         * built, or to null for a null entry.
         */
        @JvmStatic
        fun read(
            parcel: Parcel,
            identityMap: MutableMap<Int, Any?>
        ): MissingBoardModel? {
            val identity = parcel.readInt()
            // Seen before: a null entry with id 0 is the recorded null model and is returned as
            // null; a null entry with any other id means that instance was still being built, so
            // reading stops with an exception.
            if (identityMap.containsKey(identity)) {
                val missingBoardModel = identityMap[identity] as MissingBoardModel?
                if (missingBoardModel == null && identity != 0) {
                    throw ParcelerRuntimeException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory."
                    )
                } else {
                    return missingBoardModel
                }
            } else {
                var nullMarker: Int
                // Only -1 means a null model; write uses 1 for present, and any other value is
                // also treated as present.
                if (parcel.readInt() != -1) {
                    // This null placeholder is what the check above reports as a loop if the same
                    // id is met before the model is stored.
                    identityMap[identity] = null
                    val model = MissingBoardModel()
                    // Registered before fields are read so any later reference to this id resolves
                    // to this same instance.
                    identityMap[identity] = model
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "charaImageUrl",
                        parcel.readString()
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "collarFeature",
                        parcel.readString()
                    )
                    nullMarker = parcel.readInt()
                    val missingId: Long?
                    if (nullMarker < 0) {
                        missingId = null
                    } else {
                        missingId = parcel.readLong()
                    }

                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "missingId", missingId
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "sideImageUrl",
                        parcel.readString()
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "gender",
                        parcel.readString()
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "correspondence",
                        parcel.readString()
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "missingDate",
                        parcel.readSerializable() as Date?
                    )
                    nullMarker = parcel.readInt()
                    val latitude = if (nullMarker < 0) null else parcel.readDouble()
                    InjectionUtil.setField(MissingBoardModel::class.java, model, "latitude", latitude)
                    nullMarker = parcel.readInt()
                    val length = if (nullMarker < 0) null else parcel.readDouble()
                    InjectionUtil.setField(MissingBoardModel::class.java, model, "length", length)
                    nullMarker = parcel.readInt()
                    val weight = if (nullMarker < 0) null else parcel.readDouble()
                    InjectionUtil.setField(MissingBoardModel::class.java, model, "weight", weight)
                    nullMarker = parcel.readInt()
                    val hasMicrochip: Boolean?
                    if (nullMarker < 0) {
                        hasMicrochip = null
                    } else {
                        // Only 1 reads as true; 0 or any other value reads as false.
                        hasMicrochip = if (parcel.readInt() == 1) true else false
                    }

                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "hasMicrochip", hasMicrochip
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "classification",
                        parcel.readString()
                    )
                    nullMarker = parcel.readInt()
                    val userId = if (nullMarker < 0) null else parcel.readLong()
                    InjectionUtil.setField(MissingBoardModel::class.java, model, "userId", userId)
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "sizeImageUrl",
                        parcel.readString()
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "birthDate",
                        parcel.readSerializable() as Date?
                    )
                    nullMarker = parcel.readInt()
                    val bookId = if (nullMarker < 0) null else parcel.readLong()
                    InjectionUtil.setField(MissingBoardModel::class.java, model, "bookId", bookId)
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "feature",
                        parcel.readString()
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "contact",
                        parcel.readString()
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "name",
                        parcel.readString()
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "iconUrl",
                        parcel.readString()
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "place",
                        parcel.readString()
                    )
                    InjectionUtil.setField(
                        MissingBoardModel::class.java, model, "situation",
                        parcel.readString()
                    )
                    // Reads the final value write emits; a new field must be added at the same
                    // position in both methods or every later value shifts.
                    nullMarker = parcel.readInt()
                    val longitude = if (nullMarker < 0) null else parcel.readDouble()
                    InjectionUtil.setField(MissingBoardModel::class.java, model, "longitude", longitude)
                    return model
                } else {
                    // Records the null so a repeated id 0 later in this pass returns null without
                    // reading further.
                    identityMap[identity] = null
                    return null
                }
            }
        }
    }

    /**
     * 作成の補助クラス.
     */
    class Creator : android.os.Parcelable.Creator<`MissingBoardModel$$Parcelable`> {

        /**
         * Each parcel is decoded with a new identity map, so instances are shared only within this
         * one read.
         */
        override fun createFromParcel(parcel: Parcel): `MissingBoardModel$$Parcelable` {
            return `MissingBoardModel$$Parcelable`(read(parcel, HashMap()))
        }

        /**
         * Required by Parcelable.Creator for typed arrays; every slot starts as null.
         */
        override fun newArray(size: Int): Array<`MissingBoardModel$$Parcelable`?> {
            return arrayOfNulls(size)
        }
    }
}
