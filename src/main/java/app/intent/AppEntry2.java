package app.intent;

import android.os.Parcel;
import android.os.Parcelable;

public class AppEntry2 implements Parcelable {
    public static final Parcelable.Creator<AppEntry2> CREATOR = new Creator<AppEntry2>() {
        @Override
        public AppEntry2 createFromParcel(Parcel in) {
            return new AppEntry2(in);
        }

        @Override
        public AppEntry2[] newArray(int size) {
            return new AppEntry2[size];
        }
    };
    private String title;
    private String subtitle;
    private String summary;

    public AppEntry2() {
        this.title = "";
        this.subtitle = "";
        this.summary = "";
    }

    /**
     * The read order must match writeToParcel: title, subtitle, then summary.
     */
    protected AppEntry2(Parcel in) {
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
     * Null is ignored, so a value passed to a setter never replaces a field with null.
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
