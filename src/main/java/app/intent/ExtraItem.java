package app.intent;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtraItem implements Parcelable {
    public static final Parcelable.Creator<ExtraItem> CREATOR = new Creator<ExtraItem>() {
        @Override
        public ExtraItem createFromParcel(Parcel in) {
            return new ExtraItem(in);
        }

        @Override
        public ExtraItem[] newArray(int size) {
            return new ExtraItem[size];
        }
    };
    private ExtraType kind;
    private String key;
    private String value;

    public ExtraItem() {
        this.key = "";
        this.value = "";
        this.kind = ExtraType.STRING;
    }

    protected ExtraItem(Parcel in) {
        // kind is stored as a nested parcelable ahead of key and value. This order must match
        // writeToParcel.
        this.kind = in.readParcelable(ExtraType.class.getClassLoader());
        this.key = in.readString();
        this.value = in.readString();
    }

    public ExtraItem(ExtraType type, String key, String value) {
        this.kind = type;
        this.key = key;
        this.value = value;
    }

    /**
     * Instantiates an {@link ExtraItem} based on a serialized entry, which follows the format
     * {@code type||key||value}
     *
     * @param s Serialized entry to be deserialized and loaded
     * @return Instance of {@link ExtraItem}
     */
    public static ExtraItem fromString(String s) {
        // Splits on the literal "||". Trailing empty parts are kept, so "STRING||k||" yields
        // three parts. A key or value containing "||" yields more than three.
        final String[] split = s.split("\\|\\|", -1);
        if (split.length != 3) {
            // Any entry that does not have exactly three parts becomes a default empty STRING item
            // instead of failing.
            return new ExtraItem();
        }
        // An unknown type name throws IllegalArgumentException.
        final ExtraType type = ExtraType.valueOf(split[0]);
        return new ExtraItem(type, split[1], split[2]);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.kind, flags);
        dest.writeString(this.key);
        dest.writeString(this.value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return key;
    }

    public ExtraType getType() {
        return kind;
    }

    public String getValue() {
        return value;
    }

    public void setName(String key) {
        this.key = key;
    }

    public void setType(ExtraType kind) {
        this.kind = kind;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * This is the format fromString reads. It uses name() because ExtraType.toString returns the
     * display name.
     */
    public String toString() {
        return this.kind.name() + "||" + this.key + "||" + this.value;
    }
}
