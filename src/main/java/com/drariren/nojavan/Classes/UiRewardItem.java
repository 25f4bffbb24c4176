/*
 * Holds one immutable reward entry for the UI that Android components can pass as a Parcelable.
 * writeToParcel flattens its fields, and CREATOR rebuilds an item through the Parcel constructor.
 */
package com.drariren.nojavan.Classes;

import android.os.Parcel;
import android.os.Parcelable;

public class UiRewardItem implements Parcelable {
    public final long id;
    public final String title;
    public final String subtitle;
    public final String iconUrl;
    public final boolean locked;
    public final boolean ownershipKnown;

    /**
     * Shorter form that sets ownershipKnown to true.
     */
    public UiRewardItem(long id, String title, String subtitle, String iconUrl, boolean locked) {
        this(id, title, subtitle, iconUrl, locked, true);
    }

    public UiRewardItem(long id, String title, String subtitle, String iconUrl, boolean locked, boolean ownershipKnown) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.iconUrl = iconUrl;
        this.locked = locked;
        this.ownershipKnown = ownershipKnown;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * would misread every later field.
     */
    protected UiRewardItem(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.iconUrl = in.readString();
        this.locked = in.readByte() != 0;
        this.ownershipKnown = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(iconUrl);
        // Each boolean is stored as one byte, 1 or 0, and the reader takes any nonzero byte as
        // true.
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeByte((byte) (ownershipKnown ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to recreate single items and arrays of items from
     * a Parcel.
     */
    public static final Creator<UiRewardItem> CREATOR = new Creator<UiRewardItem>() {
        @Override
        public UiRewardItem createFromParcel(Parcel in) {
            return new UiRewardItem(in);
        }

        @Override
        public UiRewardItem[] newArray(int size) {
            return new UiRewardItem[size];
        }
    };
}
