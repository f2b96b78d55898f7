/*
 * Parcelable base type with no state of its own: writing stores nothing and reading restores
 * nothing, so a parcel round trip gives an empty RecipientItem. CREATOR builds instances through
 * the Parcel constructor.
 */
package net.dorrilin.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RecipientItem implements Parcelable
{
    public RecipientItem () { }

    public RecipientItem (Parcel in)
    {
        // Subclasses that override readFromParcel have it called from this constructor.
        readFromParcel (in);
    }

    @Override public int describeContents ()
    {
        return 0;
    }

    public void readFromParcel (Parcel in)
    {
    }

    @Override public void writeToParcel (Parcel dest, int flags)
    {
    }

    public static final Parcelable.Creator<RecipientItem> CREATOR = new Parcelable.Creator<RecipientItem>() {
        public RecipientItem createFromParcel(Parcel in) {
            return new RecipientItem(in);
        }

        public RecipientItem[] newArray(int size) {
            return new RecipientItem[size];
        }
    };
}
