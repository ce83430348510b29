/*
 * Holds one intent task description, read from a JSON object and passed between components as a
 * Parcelable. fromJson fills a default instance through setters that ignore null, so string fields
 * are never null, and extras and helps default to empty collections. helps maps the "lang" key of
 * each entry to its "help" text, and extras carry typed ExtraItem entries. writeToParcel and the
 * Parcel constructor must write and read the fields in the same order.
 */
package app.intent;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSpec implements Parcelable {
    private String action;
    private String mime;
    private String data;
    private String category;
    private String className;
    private String packageName;
    private int target;
    private boolean output;
    private boolean chooser;
    private ArrayList<ExtraItem> extras;
    private Map<String, String> helps;

    /**
     * Private, so instances come only from fromJson or from CREATOR.
     */
    private TaskSpec() {
        action = "";
        mime = "";
        data = "";
        category = "";
        className = "";
        packageName = "";
        target = 0;
        output = false;
        chooser = false;
        extras = new ArrayList<>();
        helps = new HashMap<>();
    }

    /**
     * For missing keys, optString gives "", optBoolean gives false and optInt gives 0. A "helps"
     * or "extras" element that is not an object, or that lacks a required key, throws
     * JSONException.
     */
    public static TaskSpec fromJson(JSONObject task) throws JSONException {
        TaskSpec spec = new TaskSpec();
        spec.setAction(task.optString("action"));
        spec.setCategory(task.optString("category"));
        spec.setChooser(task.optBoolean("chooser"));
        spec.setData(task.optString("data"));
        spec.setMime(task.optString("mime"));
        spec.setOutput(task.optBoolean("output"));
        spec.setTarget(task.optInt("target"));
        spec.setPackageName(task.optString("package"));
        spec.setClassName(task.optString("class"));
        JSONArray helpsArray = task.optJSONArray("helps");
        if (helpsArray != null) {
            Map<String, String> helps = new HashMap<>();
            for (int i = 0, len = helpsArray.length(); i < len; i++) {
                JSONObject help = helpsArray.getJSONObject(i);
                // If two entries share a lang, the later one overwrites the earlier.
                helps.put(help.getString("lang"), help.getString("help"));
            }
            spec.setHelps(helps);
        }
        JSONArray extrasArray = task.optJSONArray("extras");
        if (extrasArray != null) {
            ArrayList<ExtraItem> extras = new ArrayList<>();
            for (int i = 0, len = extrasArray.length(); i < len; i++) {
                JSONObject extra = extrasArray.getJSONObject(i);
                String type = extra.getString("type");
                String name = extra.getString("name");
                // value is optional and defaults to "", whereas type and name are required.
                String value = extra.optString("value", "");
                // ExtraType.valueOf is case-sensitive. An unknown type throws
                // IllegalArgumentException rather than JSONException.
                extras.add(new ExtraItem(ExtraType.valueOf(type), name, value));
            }
            spec.setExtras(extras);
        }
        return spec;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // packageName is written before className. The Parcel constructor reads them in the same
        // order, so the two must change together.
        dest.writeString(action);
        dest.writeString(mime);
        dest.writeString(data);
        dest.writeString(category);
        dest.writeString(packageName);
        dest.writeString(className);
        dest.writeByte((byte) (output ? 1 : 0));
        dest.writeByte((byte) (chooser ? 1 : 0));
        dest.writeInt(target);
        // Written as a typed list so the constructor can rebuild it with ExtraItem.CREATOR.
        dest.writeTypedList(extras);
        // helps is written as a count followed by key and value pairs; the constructor reads the
        // count first to know how many pairs follow.
        dest.writeInt(helps.size());
        for (Map.Entry<String, String> help : helps.entrySet()) {
            dest.writeString(help.getKey());
            dest.writeString(help.getValue());
        }
    }

    protected TaskSpec(Parcel in) {
        action = in.readString();
        mime = in.readString();
        data = in.readString();
        category = in.readString();
        packageName = in.readString();
        className = in.readString();
        output = in.readByte() != 0;
        chooser = in.readByte() != 0;
        target = in.readInt();
        // createTypedArrayList reads what writeTypedList wrote above.
        extras = in.createTypedArrayList(ExtraItem.CREATOR);
        helps = new HashMap<>();
        int len = in.readInt();
        for (int i = 0; i < len; i++) {
            String key = in.readString();
            String value = in.readString();
            helps.put(key, value);
        }
    }

    public String getAction() {
        return action;
    }

    public String getCategory() {
        return category;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getData() {
        return data;
    }

    /**
     * Returns the field itself, so changes to the list show in this TaskSpec.
     */
    public ArrayList<ExtraItem> getExtras() {
        return extras;
    }

    public Map<String, String> getHelps() {
        return helps;
    }

    public String getMime() {
        return mime;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getTarget() {
        return target;
    }

    public boolean isChooser() {
        return chooser;
    }

    public boolean isOutput() {
        return output;
    }

    /**
     * A null argument leaves the previous value, "" by default, in place. The same holds for every
     * object setter below.
     */
    public void setAction(String action) {
        if (action == null) {
            return;
        }
        this.action = action;
    }

    public void setCategory(String category) {
        if (category == null) {
            return;
        }
        this.category = category;
    }

    public void setChooser(boolean chooser) {
        this.chooser = chooser;
    }

    public void setClassName(String className) {
        if (className == null) {
            return;
        }
        this.className = className;
    }

    public void setData(String data) {
        if (data == null) {
            return;
        }
        this.data = data;
    }

    public void setExtras(ArrayList<ExtraItem> extras) {
        if (extras == null) {
            return;
        }
        this.extras = extras;
    }

    public void setHelps(Map<String, String> helps) {
        if (helps == null) {
            return;
        }
        this.helps = helps;
    }

    public void setMime(String mime) {
        if (mime == null) {
            return;
        }
        this.mime = mime;
    }

    public void setOutput(boolean output) {
        this.output = output;
    }

    public void setPackageName(String packageName) {
        if (packageName == null) {
            return;
        }
        this.packageName = packageName;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the protected constructor.
     */
    public static final Creator<TaskSpec> CREATOR = new Creator<TaskSpec>() {
        @Override
        public TaskSpec createFromParcel(Parcel in) {
            return new TaskSpec(in);
        }

        @Override
        public TaskSpec[] newArray(int size) {
            return new TaskSpec[size];
        }
    };
}
