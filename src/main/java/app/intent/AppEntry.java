/*
 * Parcelable record of an app, holding its label, priority and package name. Equality and hashing
 * use only the package name, so two entries for one package with different labels count as the
 * same element in a set. labelOf looks up an installed app's label through PackageManager.
 */
package app.intent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

public class AppEntry implements Parcelable {
    public static final Parcelable.Creator<AppEntry> CREATOR = new Creator<AppEntry>() {
        @Override
        public AppEntry createFromParcel(Parcel in) {
            return new AppEntry(in);
        }

        @Override
        public AppEntry[] newArray(int size) {
            return new AppEntry[size];
        }
    };
    private String label;
    private int priority;
    private String packageName;

    public AppEntry() {
        this.label = "";
        this.packageName = "";
        this.priority = 0;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them (label, priority, package
     * name). Changing one order without the other mixes up the fields.
     */
    protected AppEntry(Parcel in) {
        this.label = in.readString();
        this.priority = in.readInt();
        this.packageName = in.readString();
    }

    /**
     * Returns null when the package is not installed (NameNotFoundException). Otherwise it returns
     * the application label as a String.
     */
    public static String labelOf(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
        return pm.getApplicationLabel(ai).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppEntry appEntry = (AppEntry) o;

        // Label and priority are ignored here. This keeps equals consistent with hashCode, which
        // also uses only the package name.
        return packageName.equals(appEntry.packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeInt(this.priority);
        dest.writeString(this.packageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * A null label is ignored, so the previous value is kept. Any CharSequence is stored as its
     * String form.
     */
    public void setName(CharSequence label) {
        if (label != null) {
            this.label = label.toString();
        }
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
