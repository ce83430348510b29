/*
 * Parcelable pair of a variable name and its text, which lets lists of variables travel in a
 * Bundle.
 */
package variables;

import android.os.Parcel;
import android.os.Parcelable;

public class Variable implements Parcelable {

    private String name;
    private String text;

    public String getName() {
        return name;
    }

    public Variable()
    {
        name = "";
        text = "";
    }

    /**
     * A null argument leaves that field null rather than empty, so toString can then return null.
     */
    public Variable(String name_, String text_)
    {
        if (name_ != null)
            name = name_;
        if (text_ != null)
            text = text_;
    }

    /**
     * Returns the text, which is what ArrayAdapter shows for each row in VariableDialog.
     */
    @Override
    public String toString() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Written as name then text; the Parcel constructor reads them in the same order, and the
        // two must stay aligned.
        out.writeString(name);
        out.writeString(text);
    }

    public static final Parcelable.Creator<Variable> CREATOR = new Parcelable.Creator<Variable>() {
        @Override
        public Variable createFromParcel(Parcel source) {
            return new Variable(source);
        }

        @Override
        public Variable[] newArray(int size) {
            return new Variable[size];
        }
    };

    protected Variable(Parcel in) {
        name = in.readString();
        text = in.readString();
    }
}
