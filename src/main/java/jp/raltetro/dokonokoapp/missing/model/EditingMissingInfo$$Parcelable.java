/*
 * Lets an EditingMissingInfo travel through an Android Parcel by wrapping it in the form the
 * Parceler library expects. writeToParcel and CREATOR each start a fresh identity set or map and
 * hand off to the static write and read, which move nine fields by name through InjectionUtil in
 * one fixed order. Each object is prefixed with its identity hash, so a repeat of the same
 * instance is written once and read back as the same object.
 */
package jp.raltetro.dokonokoapp.missing.model;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class EditingMissingInfo$$Parcelable implements Parcelable, ParcelWrapper<EditingMissingInfo> {
  /**
   * The wrapped instance may be null; write then records only the null marker, and getParcel
   * returns null.
   */
  private final EditingMissingInfo editingMissingInfo;

  public EditingMissingInfo$$Parcelable(EditingMissingInfo editingMissingInfo) {
    this.editingMissingInfo = editingMissingInfo;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // A new visited set per call keeps identity tracking scoped to this one write.
    write(editingMissingInfo, parcel, i, new HashSet<Integer>());
  }

  @Override
  public EditingMissingInfo getParcel() {
    return editingMissingInfo;
  }

  /**
   * Android finds a Parcelable's factory through a public static field named CREATOR, so this name
   * must stay.
   */
  public static final Creator$$3 CREATOR = new Creator$$3();

  public static final class Creator$$3 implements Parcelable.Creator<EditingMissingInfo$$Parcelable> {
    @Override
    public EditingMissingInfo$$Parcelable createFromParcel(Parcel parcel) {
      // Each unparcel gets its own identity map, matching the fresh set used on the write side.
      return new EditingMissingInfo$$Parcelable(read(parcel, new HashMap<Integer, Object>()));
    }

    @Override
    public EditingMissingInfo$$Parcelable[] newArray(int size) {
      return new EditingMissingInfo$$Parcelable[size];
    }
  }

  /**
   * The layout is an identity int, then for a new object a presence int (-1 for null, 1 for
   * present) and the fields. For a null argument System.identityHashCode gives 0, so null is
   * written as 0 then -1.
   */
  public static void write(EditingMissingInfo editingMissingInfo, Parcel parcel, int flags, Set<Integer> visitedIds) {
    Integer identity = System.identityHashCode(editingMissingInfo);
    parcel.writeInt(identity);
    // A repeated instance gets only its identity written, and read resolves it from its map
    // without reading any fields.
    if (visitedIds.contains(identity)) {
      return;
    } else {
      visitedIds.add(identity);
    }
    if (editingMissingInfo == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      {
        // Nullable boxed numbers carry their own flag, -1 for null or 1 followed by the value.
        // Fields are looked up by the backing-field name of the Kotlin property, so renaming a
        // property without changing these strings fails at runtime.
        if ((Long) InjectionUtil.getField(Long.class, EditingMissingInfo.class, editingMissingInfo, "missingId") == null) {
          parcel.writeInt(-1);
        } else {
          parcel.writeInt(1);
          parcel.writeLong((Long) InjectionUtil.getField(Long.class, EditingMissingInfo.class, editingMissingInfo, "missingId"));
        }
      }
      {
        if ((Long) InjectionUtil.getField(Long.class, EditingMissingInfo.class, editingMissingInfo, "petId") == null) {
          parcel.writeInt(-1);
        } else {
          parcel.writeInt(1);
          parcel.writeLong((Long) InjectionUtil.getField(Long.class, EditingMissingInfo.class, editingMissingInfo, "petId"));
        }
      }
      // Strings and the Date need no flag because writeString and writeSerializable encode null
      // themselves. This field order must match read exactly.
      parcel.writeString((String) InjectionUtil.getField(String.class, EditingMissingInfo.class, editingMissingInfo, "correspondence"));
      parcel.writeSerializable((Date) InjectionUtil.getField(Date.class, EditingMissingInfo.class, editingMissingInfo, "missingDate"));
      {
        if ((Double) InjectionUtil.getField(Double.class, EditingMissingInfo.class, editingMissingInfo, "latitude") == null) {
          parcel.writeInt(-1);
        } else {
          parcel.writeInt(1);
          parcel.writeDouble((Double) InjectionUtil.getField(Double.class, EditingMissingInfo.class, editingMissingInfo, "latitude"));
        }
      }
      parcel.writeString((String) InjectionUtil.getField(String.class, EditingMissingInfo.class, editingMissingInfo, "contact"));
      parcel.writeString((String) InjectionUtil.getField(String.class, EditingMissingInfo.class, editingMissingInfo, "place"));
      parcel.writeString((String) InjectionUtil.getField(String.class, EditingMissingInfo.class, editingMissingInfo, "situation"));
      {
        if ((Double) InjectionUtil.getField(Double.class, EditingMissingInfo.class, editingMissingInfo, "longitude") == null) {
          parcel.writeInt(-1);
        } else {
          parcel.writeInt(1);
          parcel.writeDouble((Double) InjectionUtil.getField(Double.class, EditingMissingInfo.class, editingMissingInfo, "longitude"));
        }
      }
    }
  }

  /**
   * Example: a null written as 0, -1 is read as identity 0, which is absent from the map, then
   * flag -1, so 0 maps to null and null is returned.
   */
  public static EditingMissingInfo read(Parcel parcel, Map<Integer, Object> identityMap) {
    EditingMissingInfo editingMissingInfo = null;

    int identity = parcel.readInt();
    if (identityMap.containsKey(identity)) {
      editingMissingInfo = (EditingMissingInfo) identityMap.get(identity);
      // A mapped null is valid only for identity 0, the null case; any other null entry is treated
      // as an instance loop.
      if (editingMissingInfo == null && identity != 0) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
    } else {
      int nonNullFlag = parcel.readInt();
      if (nonNullFlag == -1) {
        identityMap.put(identity, null);
        return null;
      }

      // 循環参照を検出するため、生成前に null を登録しておく
      identityMap.put(identity, null);
      editingMissingInfo = new EditingMissingInfo();
      // The instance is registered before its fields are read, so a later repeat of this identity
      // resolves to this same object.
      identityMap.put(identity, editingMissingInfo);

      {
        Long tmp = null;
        // As in write, a negative flag means null and no long follows.
        if (!(parcel.readInt() < 0)) {
          tmp = (Long) parcel.readLong();
        }
        InjectionUtil.setField(EditingMissingInfo.class, editingMissingInfo, "missingId", (Long)tmp);
      }
      {
        Long tmp = null;
        if (!(parcel.readInt() < 0)) {
          tmp = (Long) parcel.readLong();
        }
        InjectionUtil.setField(EditingMissingInfo.class, editingMissingInfo, "petId", (Long)tmp);
      }
      InjectionUtil.setField(EditingMissingInfo.class, editingMissingInfo, "correspondence", (String) parcel.readString());
      InjectionUtil.setField(EditingMissingInfo.class, editingMissingInfo, "missingDate", (Date) parcel.readSerializable());
      {
        Double tmp = null;
        if (!(parcel.readInt() < 0)) {
          tmp = (Double) parcel.readDouble();
        }
        InjectionUtil.setField(EditingMissingInfo.class, editingMissingInfo, "latitude", (Double)tmp);
      }
      InjectionUtil.setField(EditingMissingInfo.class, editingMissingInfo, "contact", (String) parcel.readString());
      InjectionUtil.setField(EditingMissingInfo.class, editingMissingInfo, "place", (String) parcel.readString());
      InjectionUtil.setField(EditingMissingInfo.class, editingMissingInfo, "situation", (String) parcel.readString());
      {
        Double tmp = null;
        if (!(parcel.readInt() < 0)) {
          tmp = (Double) parcel.readDouble();
        }
        InjectionUtil.setField(EditingMissingInfo.class, editingMissingInfo, "longitude", (Double)tmp);
      }
    }
    return editingMissingInfo;
  }

  @Override
  public int describeContents() {
    // 0 declares that the parcel carries no file descriptors.
    return 0;
  }
}
