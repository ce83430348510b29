package app.intent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for three strings: title, subtitle and summary. All three start empty. The
 * setters ignore null, so values set through them stay non-null. The parcel constructor reads the
 * strings back in the order writeToParcel writes them.
 */
public class ShortcutEntry implements Parcelable {
    public static final Parcelable.Creator<ShortcutEntry> CREATOR = new Creator<ShortcutEntry>() {
        @Override
        public ShortcutEntry createFromParcel(Parcel in) {
            return new ShortcutEntry(in);
        }

        @Override
        public ShortcutEntry[] newArray(int size) {
            return new ShortcutEntry[size];
        }
    };
    private String title;
    private String subtitle;
    private String summary;

    public ShortcutEntry() {
        this.title = "";
        this.subtitle = "";
        this.summary = "";
    }

    /**
     * The order must stay title, subtitle, summary, matching writeToParcel, or the fields are
     * swapped after a round trip.
     */
    protected ShortcutEntry(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        summary = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(summary);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null argument leaves the current subtitle unchanged, and setSummary and setTitle do the
     * same.
     */
    public void setSubtitle(String subtitle) {
        if (subtitle != null) {
            this.subtitle = subtitle;
        }
    }

    public void setSummary(String summary) {
        if (summary != null) {
            this.summary = summary;
        }
    }

    public void setTitle(String title) {
        if (title != null) {
            this.title = title;
        }
    }
}
