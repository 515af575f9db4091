/*
 * Writes a record with a header object, title, subtitle and four arrays into a Parcel under
 * numbered field ids, inside an object header. The Parcel format depends on the ids, not on the
 * order the fields are declared. CREATOR is a CreatorImpl built with the byte 5.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableRecord extends ParcelBase {
  public ResultEntry[] entries;
  public String subtitle;
  public String title;
  public String[] tags;
  public ExtraItem[] attachments;
  public ProfileInfo header;
  public LinkEntry[] links;

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // 20293 marks the start of the object header.
    int pos = ParcelWriter.beginObjectHeader(parcel, 20293);
    // Ids start at 2 and follow the order of writing here, so the header is 2 and attachments are
    // 8.
    ParcelWriter.writeParcelable(parcel, 2, this.header, flags);
    ParcelWriter.writeString(parcel, 3, this.title);
    ParcelWriter.writeString(parcel, 4, this.subtitle);
    ParcelWriter.writeTypedArray(parcel, 5, this.entries, flags);
    ParcelWriter.writeTypedArray(parcel, 6, this.links, flags);
    ParcelWriter.writeStringArray(parcel, 7, this.tags);
    ParcelWriter.writeTypedArray(parcel, 8, this.attachments, flags);
    // Takes the position that beginObjectHeader returned, so these two calls must surround every
    // field write.
    ParcelWriter.finishObjectHeader(parcel, pos);
  }

  public static final Parcelable.Creator<ParcelableRecord> CREATOR = new CreatorImpl((byte) 5);
}
