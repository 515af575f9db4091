/*
 * Writes fourteen string fields of metadata into a Parcel, each under its own numbered id, all
 * inside one object header. The id order differs from the order the fields are declared, so the
 * numbering below is what defines the format. The CREATOR comes from the same CreatorImpl class
 * that other parcelables use.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableMetadata extends ParcelBase {
  public String description;
  public String language;
  public String author;
  public String summary;
  public String link;
  public String category;
  public String version;
  public String imageUrl;
  public String publisher;
  public String thumbnailUrl;
  public String title;
  public String region;
  public String subtitle;
  public String timezone;

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // 20293 marks the start of the object header.
    int pos = ParcelWriter.beginObjectHeader(parcel, 20293);
    // Ids run from 2 to 15 in this write order, for example title is 2, timezone is 14 and version
    // is 15.
    ParcelWriter.writeString(parcel, 2, this.title);
    ParcelWriter.writeString(parcel, 3, this.subtitle);
    ParcelWriter.writeString(parcel, 4, this.summary);
    ParcelWriter.writeString(parcel, 5, this.description);
    ParcelWriter.writeString(parcel, 6, this.link);
    ParcelWriter.writeString(parcel, 7, this.imageUrl);
    ParcelWriter.writeString(parcel, 8, this.thumbnailUrl);
    ParcelWriter.writeString(parcel, 9, this.author);
    ParcelWriter.writeString(parcel, 10, this.publisher);
    ParcelWriter.writeString(parcel, 11, this.language);
    ParcelWriter.writeString(parcel, 12, this.category);
    ParcelWriter.writeString(parcel, 13, this.region);
    ParcelWriter.writeString(parcel, 14, this.timezone);
    ParcelWriter.writeString(parcel, 15, this.version);
    // Closes the header opened above, using the position it returned.
    ParcelWriter.finishObjectHeader(parcel, pos);
  }

  /**
   * Uses the CreatorImpl class that ParcelableRecord also uses, passing 18 where that class passes
   * 5.
   */
  public static final Parcelable.Creator<ParcelableMetadata> CREATOR = new CreatorImpl((byte) 18);
}
