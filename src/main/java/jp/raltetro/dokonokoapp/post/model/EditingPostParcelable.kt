/*
 * Packs an EditingPost into an Android Parcel and restores it, reaching each field by name through
 * Parceler's InjectionUtil. writeToParcel and the Creator each start fresh identity tracking, then
 * hand off to the static write and read. Both walk the fields in one fixed order: bookIds,
 * imageUrl, latitude, comment, postId, place, longitude. Each object is preceded by its identity
 * hash, so a reference repeated within a shared identity set or map is encoded once and rebuilt as
 * the same instance.
 */
package jp.raltetro.dokonokoapp.post.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

/**
 * Wraps a possibly null EditingPost, and getParcel returns that same instance.
 */
open class `EditingPost$$Parcelable`
(private val editingPost: EditingPost?) : Parcelable, ParcelWrapper<EditingPost> {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A new empty set per call means only repeats inside this one write are collapsed.
        `EditingPost$$Parcelable`.write(editingPost, parcel, flags, HashSet<Int>())
    }

    // Zero signals that the parcel carries no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    override fun getParcel(): EditingPost? {
        return editingPost
    }

    class `Creator$$0` : Parcelable.Creator<`EditingPost$$Parcelable`>  {
        override fun createFromParcel(parcel: Parcel?): `EditingPost$$Parcelable` {
            // A null parcel fails the non-null assertion and throws.
            return `EditingPost$$Parcelable`(`EditingPost$$Parcelable`.read(parcel!!, HashMap<Int, Any?>()))
        }

        override fun newArray(size: Int): Array<`EditingPost$$Parcelable`?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        final val CREATOR: `EditingPost$$Parcelable`.`Creator$$0` = `EditingPost$$Parcelable`.`Creator$$0`()

        @JvmStatic
        fun write(editingPost: EditingPost?, parcel: Parcel, flags: Int, identitySet: MutableSet<Int>) {
            // identityHashCode of null is 0, so a null post is always recorded under identity 0.
            val identity: Int = System.identityHashCode(editingPost)as Int
            parcel.writeInt(identity)
            // An instance already written is only referenced by its identity
            if (!identitySet.contains(identity)) {
                identitySet.add(identity)
                // A null post is written as just the ints 0 and -1, with no field data after the
                // -1; the marker 1 means the field data follows.
                if (editingPost == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    // A null list is written as -1. Otherwise the size comes first, then each
                    // element as -1 for null or as 1 plus the long. For [3, null] that gives 2, 1,
                    // 3L, -1.
                    if (InjectionUtil.getField(List::class.java, EditingPost::class.java, editingPost as EditingPost, "bookIds") == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(InjectionUtil.getField(List::class.java, EditingPost::class.java, editingPost as EditingPost, "bookIds").size)
                        for(bookId 	in InjectionUtil.getField(List::class.java, EditingPost::class.java, editingPost as EditingPost, "bookIds")) {
                            if (bookId == null) {
                                parcel.writeInt(-1)
                            } else {
                                parcel.writeInt(1)
                                parcel.writeLong((bookId as Long))
                            }
                        }
                    }
                    // writeString stores null itself, so strings need no separate marker, unlike
                    // the boxed numbers.
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingPost::class.java, editingPost as EditingPost, "imageUrl"))
                    // Nullable Double and Long fields use the same -1 or 1 marker, followed by the
                    // primitive value when present.
                    if (InjectionUtil.getField(Double::class.javaObjectType, EditingPost::class.java, editingPost as EditingPost, "latitude") == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeDouble((InjectionUtil.getField(Double::class.javaObjectType, EditingPost::class.java, editingPost as EditingPost, "latitude") as Double))
                    }
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingPost::class.java, editingPost as EditingPost, "comment"))
                    if (InjectionUtil.getField(Long::class.javaObjectType, EditingPost::class.java, editingPost as EditingPost, "postId") == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeLong((InjectionUtil.getField(Long::class.javaObjectType, EditingPost::class.java, editingPost as EditingPost, "postId") as Long))
                    }
                    parcel.writeString(InjectionUtil.getField(String::class.java, EditingPost::class.java, editingPost as EditingPost, "place"))
                    if (InjectionUtil.getField(Double::class.javaObjectType, EditingPost::class.java, editingPost as EditingPost, "longitude") == null) {
                        parcel.writeInt(-1)
                    } else {
                        parcel.writeInt(1)
                        parcel.writeDouble((InjectionUtil.getField(Double::class.javaObjectType, EditingPost::class.java, editingPost as EditingPost, "longitude") as Double))
                    }
                }
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityMap: MutableMap<Int, Any?>): EditingPost? {
            var result: EditingPost? = null
            // The first int is the identity the writer emitted; the next int, read only for an
            // unseen identity, is the -1 or 1 presence marker.
            val identity: Int = parcel.readInt() as Int
            val cachedPost : EditingPost?
            if (identityMap.containsKey(identity)) {
                cachedPost = (identityMap.get(identity) as EditingPost?)
                // A non-zero identity mapped to null means that object is still being built
                // further up the stack, so reading stops; identity 0 with null is just a repeated
                // null post.
                if (cachedPost == null && identity != 0) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                result = cachedPost
            } else {
                if ((parcel.readInt() as Int) == -1) {
                    result = null
                    identityMap.put(identity, result)
                } else {
                    // The entry is set before construction so that a nested reference to this
                    // identity can find it, and it is replaced by the real instance right after.
                    identityMap.put(identity, result)
                    result = EditingPost()
                    identityMap.put(identity, result)
                    var bookIds : ArrayList<Long?>? = null
                    val bookIdCount: Int = parcel.readInt() as Int
                    // A negative count restores a null list; a count of 0 gives an empty ArrayList
                    // because 0..-1 is an empty range.
                    if (bookIdCount < 0) {
                        bookIds = null
                    } else {
                        bookIds = java.util.ArrayList<Long?>(bookIdCount)
                        for(index in 0..(bookIdCount - 1)){
                            var bookId: Long? = null
                            if ((parcel.readInt() as Int) < 0) {
                                bookId = null
                            } else {
                                bookId = (parcel.readLong() as Long)
                            }
                            bookIds.add(bookId)
                        }
                    }
                    // The name strings passed to setField here must match EditingPost's property
                    // names.
                    InjectionUtil.setField(EditingPost::class.java, result, "bookIds", bookIds)
                    var readImageUrl : String? = null
                    readImageUrl = parcel.readString()
                    var imageUrl : String? = null
                    imageUrl = readImageUrl
                    InjectionUtil.setField(EditingPost::class.java, result, "imageUrl", imageUrl)
                    var readLatitude : Double? = null
                    // Reads must mirror write exactly, and any shift misaligns every later value.
                    if ((parcel.readInt() as Int) < 0) {
                        readLatitude = null
                    } else {
                        readLatitude = (parcel.readDouble() as Double)
                    }
                    var latitude : Double? = null
                    latitude = readLatitude
                    InjectionUtil.setField(EditingPost::class.java, result, "latitude", latitude)
                    var readComment : String? = null
                    readComment = parcel.readString()
                    var comment : String? = null
                    comment = readComment
                    InjectionUtil.setField(EditingPost::class.java, result, "comment", comment)
                    var readPostId : Long? = null
                    if ((parcel.readInt() as Int) < 0) {
                        readPostId = null
                    } else {
                        readPostId = (parcel.readLong() as Long)
                    }
                    var postId : Long? = null
                    postId = readPostId
                    InjectionUtil.setField(EditingPost::class.java, result, "postId", postId)
                    var readPlace : String? = null
                    readPlace = parcel.readString()
                    var place : String? = null
                    place = readPlace
                    InjectionUtil.setField(EditingPost::class.java, result, "place", place)
                    var readLongitude : Double? = null
                    if ((parcel.readInt() as Int) < 0) {
                        readLongitude = null
                    } else {
                        readLongitude = (parcel.readDouble() as Double)
                    }
                    var longitude : Double? = null
                    longitude = readLongitude
                    InjectionUtil.setField(EditingPost::class.java, result, "longitude", longitude)
                }
            }
            // Returns null for a null post, the cached instance for a repeated identity, or the
            // newly filled EditingPost.
            return result
        }
    }
}
