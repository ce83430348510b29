package app.intent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kinds of extra values, each pairing a constant with a display label that toString returns.
 * Parcels carry the constant's name(), not the label, and CREATOR turns it back into the constant
 * with valueOf.
 */
public enum ExtraType implements Parcelable {
    STRING("Text"), STRING_ARRAY("Text array"),
    BOOL("Boolean"), BOOL_ARRAY("Boolean array"),
    INT("Integer"), INT_ARRAY("Integer array"),
    LONG("Long"), LONG_ARRAY("Long array"),
    URI("Uri"), URI_ARRAY("Uri array"),
    SHORT("Short"), SHORT_ARRAY("Short array"),
    FLOAT("Float"), FLOAT_ARRAY("Float array"),
    BYTE("Byte"), BYTE_ARRAY("Byte array"),
    DOUBLE("Double"), DOUBLE_ARRAY("Double array");

    public static final Parcelable.Creator<ExtraType> CREATOR = new Creator<ExtraType>() {
        @Override
        public ExtraType createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException for a string that names no constant.
            return valueOf(in.readString());
        }

        @Override
        public ExtraType[] newArray(int size) {
            return new ExtraType[size];
        }
    };
    private String displayName;


    ExtraType(String name) {
        displayName = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
    }
}
